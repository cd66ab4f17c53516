/*
 * Wraps one volatile flag so threads sharing an instance see each other's updates; the no-argument
 * constructor leaves it false.
 */
package oc;

class BooleanHolder {
    private volatile boolean canRunning;

    BooleanHolder(boolean b) {
        this.canRunning = b;
    }

    BooleanHolder() {}

    void setTrue() {
        this.canRunning = true;
    }

    void setFalse() {
        this.canRunning = false;
    }

    boolean getValue() {
        return this.canRunning;
    }
}
