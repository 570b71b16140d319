/*
 * Lists the expected application errors, each with an English or French message. It implements the
 * error contract so these values can be passed straight to ExpectedException.
 */
package eec.epi.exceptions;

public enum ErrorMessage implements ErrorForExpectedException {
    VALIDATOR_MESSAGE_UNKNOWN("Cannot find ErrorForExpectedException from violation message"),
    PDS_NOT_FOUND("PDS not found in database"),
    RELEVE_NOT_FOUND("Releve not found in database"),
    RELEVE_ALREADY_EXISTS("Releve already exists in database"),
    RELEVE_IMPORT_ERROR_NOT_CREATED("Error while creating ReleveImportError instance"),
    MESURE_NOT_FOUND("Mesure not found in database"),
    MESURE_NOT_EDITABLE("Mesure not editable"),
    VUE_RELEVE_NOT_FOUND("VueReleve not found in database"),
    JOB_EMPTY_CONSO("No Conso found for this Subscription"),
    JOB_ESTIM_CONSO_ALREADY_EXISTS("Estim Conso already exists for this Subscription"),

    ESTIM_NO_RELEVE_FOUND("Aucune Releve trouvée pour cet abonnement");


    private final String message;

    @Override
    public String getCode() {
        // Uses the constant's own name as the code, so PDS_NOT_FOUND yields "PDS_NOT_FOUND".
        // Renaming a constant changes the code returned to callers.
        return this.name();
    }

    ErrorMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
