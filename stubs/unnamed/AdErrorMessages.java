// Stand-in for the ad support library's text for AdMob / DFP load error codes.
package unnamed;

class AdErrorMessages {

    static String fromCode(int errorCode) {
        switch (errorCode) {
            case 0: return "Internal error";
            case 1: return "Invalid request";
            case 2: return "Network error";
            case 3: return "No fill";
            default: return "Error " + errorCode;
        }
    }
}
