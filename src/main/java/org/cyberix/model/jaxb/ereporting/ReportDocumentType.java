/*
 * Maps the header of an e-reporting file for JAXB: the document id, the issue date-time, the type
 * code, and the sender and issuer parties. Each party has an id carrying a scheme attribute, a
 * name and a role code. Fields are accessed directly. propOrder fixes the output order: Id,
 * IssueDateTime, TypeCode, Sender, Issuer, whatever order the setters were called in. The types
 * here expose setters only, so values are set and then marshalled.
 */
package org.cyberix.model.jaxb.ereporting;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/** Header of an e-reporting file (type ReportDocumentType of ereporting.xsd). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportDocumentType", propOrder = { "id", "issueDateTime", "typeCode", "sender", "issuer" })
public class ReportDocumentType {

    // required = true shapes a generated schema, but the marshaller does not enforce it: a null id
    // is simply left out of the output.
    @XmlElement(name = "Id", required = true)
    protected String id;

    // A wrapper object, so the output is an IssueDateTime element that contains a DateTimeString
    // element, not a bare text value.
    @XmlElement(name = "IssueDateTime", required = true)
    protected IssueDateTime issueDateTime;

    @XmlElement(name = "TypeCode", required = true)
    protected String typeCode;

    @XmlElement(name = "Sender", required = true)
    protected Sender sender;

    @XmlElement(name = "Issuer", required = true)
    protected Issuer issuer;

    public void setId(String value) {
        this.id = value;
    }

    public void setIssueDateTime(IssueDateTime value) {
        this.issueDateTime = value;
    }

    public void setTypeCode(String value) {
        this.typeCode = value;
    }

    public void setSender(Sender value) {
        this.sender = value;
    }

    public void setIssuer(Issuer value) {
        this.issuer = value;
    }

    // The empty type name makes this an anonymous inline type of IssueDateTime, with no schema
    // type name of its own.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "dateTimeString" })
    public static class IssueDateTime {

        // Kept as a String: the caller formats the date-time, and no conversion or check happens
        // here.
        @XmlElement(name = "DateTimeString", required = true)
        protected String dateTimeString;

        public void setDateTimeString(String value) {
            this.dateTimeString = value;
        }
    }

    // Has the same three elements, in the same order, as Issuer, but is a separate class.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "id", "name", "roleCode" })
    public static class Sender {

        @XmlElement(name = "Id", required = true)
        protected Id id;

        @XmlElement(name = "Name", required = true)
        protected String name;

        @XmlElement(name = "RoleCode", required = true)
        protected String roleCode;

        public void setId(Id value) {
            this.id = value;
        }

        public void setName(String value) {
            this.name = value;
        }

        public void setRoleCode(String value) {
            this.roleCode = value;
        }

        // Written as text content with schemeId as an attribute: value X and scheme S give <Id
        // schemeId="S">X</Id>.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "value" })
        public static class Id {

            // Becomes the element's text; JAXB allows XmlValue only when the class's other mapped
            // fields are attributes.
            @XmlValue
            protected String value;

            @XmlAttribute(name = "schemeId", required = true)
            protected String schemeId;

            public void setValue(String value) {
                this.value = value;
            }

            public void setSchemeId(String value) {
                this.schemeId = value;
            }
        }
    }

    // Mirrors Sender; only the element name in the parent, Issuer, differs.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "id", "name", "roleCode" })
    public static class Issuer {

        @XmlElement(name = "Id", required = true)
        protected Id id;

        @XmlElement(name = "Name", required = true)
        protected String name;

        @XmlElement(name = "RoleCode", required = true)
        protected String roleCode;

        public void setId(Id value) {
            this.id = value;
        }

        public void setName(String value) {
            this.name = value;
        }

        public void setRoleCode(String value) {
            this.roleCode = value;
        }

        // Has the same shape as Sender.Id; both are named Id, and only their enclosing class tells
        // them apart.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "value" })
        public static class Id {

            @XmlValue
            protected String value;

            @XmlAttribute(name = "schemeId", required = true)
            protected String schemeId;

            public void setValue(String value) {
                this.value = value;
            }

            public void setSchemeId(String value) {
                this.schemeId = value;
            }
        }
    }
}
