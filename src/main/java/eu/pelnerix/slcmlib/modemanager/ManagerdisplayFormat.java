/*
 * Builds a number-format pattern string from a cell's range, display conversion factor and unit,
 * adding enough decimal places that a value of range times factor divided by 5000 shows at least
 * one significant digit.
 */
package eu.pelnerix.slcmlib.modemanager;

class ManagerdisplayFormat {
    String format;
    private float returnval = 0;
    private int digit = 0;

    ManagerdisplayFormat(Float natRange, Float dispConv, String unit) {
        format = "###0";
        StringBuilder s = new StringBuilder(format);

        // Values in "mV/V" always get a fixed five decimals, and returnval and digit stay 0.
        if (unit.equals("mV/V")) {
            format = "###0.00000";
            this.returnFormat();

        } else {
            // get value
            returnval = (natRange * dispConv / 5000);
            float scaled = returnval;
            // check digits under point
            if (scaled < 0.9F) {
                // Tracing 0.02 gives 0.2 and then 2.0, so digit ends at 2 and the pattern becomes
                // "###0.00"; a value of 0.9 or more leaves digit at 0 and the pattern stays
                // "###0".
                while (scaled < 0.9F) {
                    scaled = scaled * 10;
                    digit++;
                }

                s.insert(format.length(), '.');
                format = s.toString();
            } else {
                this.returnFormat();
            }
            // add digits to format based on passed digits: one decimal per step
            for (int i = 0; i < digit; i++) {
                s = new StringBuilder(format);
                s.insert(format.length(), '0');
                format = s.toString();
            }
            this.returnFormat();
        }
    }

    String returnFormat(){
        return format;
    }
    float returnVal(){ return returnval;}
    int returnDigit(){return digit;}
}
