/*
 * Single action with no arguments or result; its one abstract method allows lambdas.
 */
package com.cyritro.transport;

public interface Task {

    void run();
}
