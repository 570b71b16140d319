/*
 * Defines the contract for an expected error, a readable message plus a code, which
 * ExpectedException carries.
 */
package eec.epi.exceptions;

public interface ErrorForExpectedException {

    String getMessage();

    String getCode();
}
