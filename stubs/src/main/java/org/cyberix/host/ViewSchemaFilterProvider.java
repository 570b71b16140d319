/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.host;

import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.boot.model.relational.Sequence;
import org.hibernate.mapping.Table;
import org.hibernate.tool.schema.spi.SchemaFilter;
import org.hibernate.tool.schema.spi.SchemaFilterProvider;

/**
 * Schema generation from the entities leaves out the entities mapped on database views (tables named vue_*):
 * those views are created by the code that owns them, not generated as tables.
 */
public class ViewSchemaFilterProvider implements SchemaFilterProvider {

    private static final SchemaFilter NO_VIEWS = new SchemaFilter() {
        @Override
        public boolean includeNamespace(Namespace namespace) {
            return true;
        }

        @Override
        public boolean includeTable(Table table) {
            return !table.getName().toLowerCase().startsWith("vue_");
        }

        @Override
        public boolean includeSequence(Sequence sequence) {
            return true;
        }
    };

    @Override
    public SchemaFilter getCreateFilter() {
        return NO_VIEWS;
    }

    @Override
    public SchemaFilter getDropFilter() {
        return NO_VIEWS;
    }

    @Override
    public SchemaFilter getMigrateFilter() {
        return NO_VIEWS;
    }

    @Override
    public SchemaFilter getValidateFilter() {
        return NO_VIEWS;
    }
}
