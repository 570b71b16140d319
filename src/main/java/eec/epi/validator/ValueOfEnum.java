/*
 * Bean Validation constraint for text fields, methods or parameters. The nested Validator accepts
 * a value only when it spells the name of one constant of enumClass.
 */
package eec.epi.validator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * La valeur (texte) doit être le nom d'une constante de l'enum donné. null est accepté : @NotBlank s'en charge.
 */
@Documented
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValueOfEnum.Validator.class)
public @interface ValueOfEnum {

    Class<? extends Enum<?>> enumClass();

    String message() default "doit être une valeur de {enumClass}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<ValueOfEnum, CharSequence> {

        private Enum<?>[] constants;

        @Override
        public void initialize(ValueOfEnum annotation) {
            // The constants are read once per annotation instance, so each isValid call only scans
            // this array.
            constants = annotation.enumClass().getEnumConstants();
        }

        @Override
        public boolean isValid(CharSequence value, ConstraintValidatorContext context) {
            // The value is compared with name(), case-sensitively: for Unite, "KWH" passes while
            // "kwh", " KWH" and the empty string fail.
            return value == null || Arrays.stream(constants).anyMatch(c -> c.name().contentEquals(value));
        }
    }
}
