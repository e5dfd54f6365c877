// Stand-in for the host program's com.zentaria.model.applapi.LambdaInfo (the host is not part of this project).
package com.zentaria.model.applapi;

import java.util.List;

/** Eigenvalue-to-quantity data of a physics interface, per analysis id. */
public class LambdaInfo {

    /** One eigenvalue quantity: its description and the expressions linking it to the eigenvalue. */
    public static class LambdaData {
        private final String descr;
        private final String expression;
        private final String quantity;
        private final String lambda;

        public LambdaData(String descr, String expression, String quantity, String lambda) {
            this.descr = descr;
            this.expression = expression;
            this.quantity = quantity;
            this.lambda = lambda;
        }
    }

    /** Takes the eigenvalue data of an analysis; nothing in this code reads it back, so none is kept. */
    public void setLambdaData(Object analysisId, List<?> lambdaData) {
    }
}
