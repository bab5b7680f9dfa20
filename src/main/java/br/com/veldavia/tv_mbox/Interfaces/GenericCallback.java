/*
 * Callback with no arguments and no result, run when something happens.
 */
package br.com.veldavia.tv_mbox.Interfaces;

public interface GenericCallback {
    void call();
}
