/*
 * Holds one statement parameter binding, addressed either by a 1-based position or by a name,
 * together with a java.sql.Types code and a value. Constructors that take an explicit type check
 * it against the types the driver supports, while constructors that take only a value infer the
 * type from the value's Java class without that check. Position-based constructors reject
 * positions below 1. Every failed check throws SQLException before any field is set. After
 * construction the fields are only read, through the getters.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * This class stores all parameter information that user sets.
 *
 *
 */
class ParameterImpl implements JdbcMessageKeys
{
    /**
     * Stays 0 when the parameter is built by name.
     */
    private int index;
    /**
     * Stays null when the parameter is built by position.
     */
    private String name;
    private int type;
    /**
     * Stays null for the two type-only constructors, which register a type without a value.
     */
    private Object value;

    /**
     * Validation runs before assignment, so a bad index or type throws and no half-filled object
     * escapes.
     */
    ParameterImpl(int index, int type, Object value) throws SQLException
    {
        checkIndex(index);
        checkType(type);
        this.index = index;
        this.type = type;
        this.value = value;
    }

    /**
     * The name is stored as given, with no check for null or blank.
     */
    ParameterImpl(String name, int type, Object value) throws SQLException
    {
        checkType(type);
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /**
     * The type is inferred rather than validated, so for example an Integer value of 5 becomes
     * Types.INTEGER without passing checkType.
     */
    ParameterImpl(int index, Object value) throws SQLException
    {
        checkIndex(index);
        this.index = index;
        this.type = getSqlType(value);
        this.value = value;
    }

    ParameterImpl(String name, Object value) throws SQLException
    {
        this.name = name;
        this.type = getSqlType(value);
        this.value = value;
    }

    ParameterImpl(int index, int type) throws SQLException
    {
        checkIndex(index);
        checkType(type);
        this.index = index;
        this.type = type;
    }

    ParameterImpl(String name, int type) throws SQLException
    {
        checkType(type);
        this.name = name;
        this.type = type;
    }

    private void checkIndex(int index) throws SQLException
    {
        // Positions are 1-based, so 0 and negatives throw, while 1 is accepted.
        if (index < 1)
        {
            // The message key is also parsed into the numeric vendor error code, so key and code
            // stay identical.
            throw new SQLException(StatementImpl.msg("1902519", Integer.toString(index)),
                    "", Integer.parseInt("1902519"));
        }
    }

    private void checkType(int type) throws SQLException
    {
        // Only type codes accepted by JdbcUtil.isJdbcTypeSupported pass; any other int throws with
        // the rejected code in the message.
        if (!JdbcUtil.isJdbcTypeSupported(type))
        {
            throw new SQLException(StatementImpl.msg("1905502", Integer.toString(type)),
                    "", Integer.parseInt("1905502"));
        }
    }


    public int getIndex()
    {
        return index;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    private static int getSqlType(Object obj)
    {
        // Maps the Java class of a value to its java.sql.Types code

        int type;

        // The checks run in order and the first match wins; a null value maps to Types.NULL.
        if (obj == null)
        {
            type = Types.NULL;
        }
        else if (obj instanceof Boolean)
        {
            type = Types.BOOLEAN;
        }
        else if (obj instanceof Byte)
        {
            type = Types.TINYINT;
        }
        else if (obj instanceof Short)
        {
            type = Types.SMALLINT;
        }
        else if (obj instanceof Integer)
        {
            type = Types.INTEGER;
        }
        else if (obj instanceof Long)
        {
            type = Types.BIGINT;
        }
        else if (obj instanceof Float)
        {
            type = Types.FLOAT;
        }
        else if (obj instanceof Double)
        {
            type = Types.DOUBLE;
        }
        else if (obj instanceof BigDecimal)
        {
            type = Types.NUMERIC;
        }
        else if (obj instanceof Character)
        {
            type = Types.CHAR;
        }
        else if (obj instanceof String)
        {
            type = Types.VARCHAR;
        }
        else if (obj instanceof Date)
        {
            type = Types.DATE;
        }
        else if (obj instanceof Time)
        {
            type = Types.TIME;
        }
        else if (obj instanceof Timestamp)
        {
            type = Types.TIMESTAMP;
        }
        else if (obj instanceof byte[])
        {
            // Only byte arrays map to BINARY; other array classes such as int[] fall through to
            // OTHER.
            type = Types.BINARY;
        }
        else if (obj instanceof Blob)
        {
            type = Types.BLOB;
        }
        else if (obj instanceof Clob)
        {
            type = Types.CLOB;
        }
        else if (obj instanceof Struct)
        {
            type = Types.STRUCT;
        }
        else if (obj instanceof Array)
        {
            type = Types.ARRAY;
        }
        else if (obj instanceof Ref)
        {
            type = Types.REF;
        }
        else if (obj instanceof URL)
        {
            type = Types.DATALINK;
        }
        else
        {
            // Any unlisted class, such as a plain java.util.Date, ends up as OTHER.
            type = Types.OTHER;
        }

        return type;
    }
}
