package jp.almemex;

/**
 * Holds process-wide flags in one instance; both start false until set.
 */
class XaidState {

    private static final XaidState myObject = new XaidState();

    private boolean testing = false;
    private boolean debugging = false;

    private XaidState() {
    }

    static boolean isTesting() {
    	return myObject.testing;
    }

    static void setTesting(boolean testing) {
    	myObject.testing = testing;
    }

    static boolean isDebugging() {
    	return myObject.debugging;
    }

    static void setDebugging(boolean debugging) {
    	myObject.debugging = debugging;
    }
}
