/*
 * Reads and replaces the PKCS#11 library setting as a plain string.
 */
package br.com.mivovia.assinador;

public interface Pkcs11LibraryHandler {

    String getLibrary();

    void setLibrary(String library);

}
