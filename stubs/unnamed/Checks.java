// Stand-in for the ad support library's argument checks.
package unnamed;

class Checks {

    static void notNull(Object object, String message) {
        if (object == null) throw new NullPointerException(message);
    }
}
