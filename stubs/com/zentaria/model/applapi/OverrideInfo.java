// Stand-in for the host program's com.zentaria.model.applapi.OverrideInfo (the host is not part of this project).
package com.zentaria.model.applapi;

public class OverrideInfo {
}
