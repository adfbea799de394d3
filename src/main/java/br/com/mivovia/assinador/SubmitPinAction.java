/*
 * Callback that receives a submitted PIN as a plain string.
 */
package br.com.mivovia.assinador;

public interface SubmitPinAction {

    void submit(String pin);

}
