/*
 * Validates an object against its Bean Validation constraints through the injected Validator and
 * reduces the result to one text. An empty Optional means valid; otherwise the text lists each
 * violation.
 */
package eec.epi.validator;

import java.util.Optional;
import java.util.Set;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;

/**
 * On utilise ce helper pour valider les objets.
 * @param <T> générique
 */

@Stateless
public class ValidatorUtils<T> {

    @Inject
    Validator validator;

    /**
     * Returns one "property: message" line per violation, in the set's iteration order, each line
     * ending in a newline.
     */
    public Optional<String> validate(T target) {
        Set<ConstraintViolation<T>> validate = validator.validate(target);
        if (validate.isEmpty()) {
            return Optional.empty();
        } else {
            StringBuilder sb = new StringBuilder();
            for (ConstraintViolation<T> violation : validate) {
                String propertyName = violation.getPropertyPath().toString();
                String errorMessage = violation.getMessage();
                // For a blank name violation, this appends something like "nom: must not be
                // blank\n". The property path is empty when the constraint is on the class itself.
                sb.append(propertyName).append(": ").append(errorMessage).append("\n");
            }
            return Optional.of(sb.toString());
        }
    }

}
