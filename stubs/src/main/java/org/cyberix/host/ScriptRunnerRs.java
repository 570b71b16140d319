/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.metamodel.EntityType;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.IEntity;
import org.cyberix.service.script.ScriptInstanceService;

/**
 * The platform's script execution: POST /scripts/{class name}/execute with a JSON context. Values
 * such as {"entity":"Invoice","id":5} are loaded as entities before the run; the answer is the
 * context after the run, entities written back as such references.
 */
@Stateless
@Path("/scripts")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ScriptRunnerRs {

    @PersistenceContext
    private EntityManager entityManager;

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @POST
    @Path("/{className}/execute")
    public Map<String, Object> execute(@PathParam("className") String className, Map<String, Object> context) {
        Map<String, Object> methodContext = new LinkedHashMap<>();
        if (context != null) {
            context.forEach((key, value) -> methodContext.put(key, load(value)));
        }
        scriptInstanceService.execute(className, methodContext);
        Map<String, Object> answer = new LinkedHashMap<>();
        methodContext.forEach((key, value) -> answer.put(key, reference(value)));
        return answer;
    }

    private Object load(Object value) {
        if (value instanceof Map && ((Map<?, ?>) value).containsKey("entity") && ((Map<?, ?>) value).containsKey("id")) {
            Map<?, ?> ref = (Map<?, ?>) value;
            String name = String.valueOf(ref.get("entity"));
            Class<?> type = entityManager.getMetamodel().getEntities().stream().filter(e -> e.getName().equals(name)).map(EntityType::getJavaType)
                    .findFirst().orElseThrow(() -> new BusinessException("Unknown entity " + name));
            Object entity = entityManager.find(type, ((Number) ref.get("id")).longValue());
            if (entity == null) {
                throw new BusinessException(name + " " + ref.get("id") + " not found");
            }
            return entity;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(load(item)));
            return list;
        }
        return value;
    }

    private Object reference(Object value) {
        if (value instanceof IEntity) {
            Map<String, Object> ref = new LinkedHashMap<>();
            ref.put("entity", org.hibernate.Hibernate.getClass(value).getSimpleName());
            ref.put("id", ((IEntity) value).getId());
            return ref;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> list.add(reference(item)));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, reference(v)));
            return map;
        }
        return value;
    }
}
