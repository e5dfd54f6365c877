/*
 * Read-only view over groups of design items. Each group has a names getter and a table getter
 * whose columns follow the given sections, with values localized when translate is true.
 */
package com.zentaria.applapi.util.design;

public interface DesignItemView {

    public String[] getItemNames();

    public String[][] getItemTable(boolean translate, String... sections);

    public String[] getBItemNames();

    public String[][] getBItemTable(boolean translate, String... sections);

    public String[][] getCItemTable(boolean translate, String... sections);

    public String[] getCItemNames();

    public String[][] getDItemTable(boolean translate, String... sections);

    public String[] getDItemNames();

    public String[][] getFItemTable(boolean translate, String... sections);

    public String[] getFItemNames();
}
