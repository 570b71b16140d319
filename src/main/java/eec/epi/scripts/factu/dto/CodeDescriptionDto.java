package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Getter;

/**
 * A code and its description, written as two attributes.
 */
@Getter
public class CodeDescriptionDto {
    @XStreamAsAttribute
    private final String code;
    @XStreamAsAttribute
    private final String description;

    public CodeDescriptionDto(String code, String description) {
        this.code = code;
        this.description = description;
    }
}
