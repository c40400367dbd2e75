/*
 * Holds package-wide testing and debugging flags in one private instance, read and set through
 * static methods; both start false.
 */
package jp.almemex;

class XaidState {

    private static final XaidState INSTANCE = new XaidState();

    private boolean testing = false;
    private boolean debugging = false;

    private XaidState() {
    }

    static boolean isTesting() {
    	return INSTANCE.testing;
    }

    static void setTesting(boolean testing) {
    	INSTANCE.testing = testing;
    }

    static boolean isDebugging() {
    	return INSTANCE.debugging;
    }

    static void setDebugging(boolean debugging) {
    	INSTANCE.debugging = debugging;
    }
}
