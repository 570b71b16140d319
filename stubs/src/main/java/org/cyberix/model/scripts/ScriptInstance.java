/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.scripts;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import org.cyberix.model.BusinessEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A script known to the platform; its code is the full name of the script class. */
@Entity
@Table(name = "adm_script")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "adm_script_seq") })
public class ScriptInstance extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    /** The parameters the script reads from its context. */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "adm_script_parameter", joinColumns = @JoinColumn(name = "script_instance_id"))
    private List<ScriptParameter> scriptParameters = new ArrayList<>();

    public List<ScriptParameter> getScriptParameters() {
        return scriptParameters;
    }

    public void setScriptParameters(List<ScriptParameter> scriptParameters) {
        this.scriptParameters = scriptParameters;
    }
}
