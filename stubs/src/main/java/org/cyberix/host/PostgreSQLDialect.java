/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.host;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQL95Dialect;

/** PostgreSQL, with string columns longer than varchar allows stored as text. */
public class PostgreSQLDialect extends PostgreSQL95Dialect {

    public PostgreSQLDialect() {
        registerColumnType(Types.VARCHAR, "text");
        registerColumnType(Types.VARCHAR, 10485760, "varchar($l)");
    }
}
