/*
 * Exercises the driver end to end by opening one connection from the command-line or default URL,
 * user and password. It then runs a plain query and an update, a prepared query, and a procedure
 * call with an output parameter, and prints each result through print. Each statement sits in its
 * own try-with-resources inside the connection's block, so every statement closes before the
 * connection does.
 */
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;

/**
 * The driver's example: connects through DriverManager, runs a query, an update,
 * a prepared statement and a procedure, and prints what comes back.
 *
 * java -cp target/composite-jdbc.jar example/Example.java URL USER PASSWORD
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Arguments are positional, and each missing one falls back to its default, so running
        // with only a URL logs in as admin/admin.
        String url = args.length > 0 ? args[0]
                : "jdbc:compositesw:dbapi@localhost:9401?domain=composite&dataSource=example";
        String user = args.length > 1 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "admin";

        try (Connection conn = DriverManager.getConnection(url, user, password)) {
            System.out.println("Connected to " + conn.getMetaData().getDatabaseProductName());

            try (Statement stmt = conn.createStatement()) {
                print(stmt.executeQuery("SELECT ID, NAME, CITY, CREDIT_LIMIT, SINCE FROM CUSTOMERS ORDER BY ID"));
                int count = stmt.executeUpdate("UPDATE CUSTOMERS SET CITY = 'Utrecht' WHERE ID = 3");
                System.out.println("Updated " + count + " row(s)");
            }

            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT ORDER_ID, PRODUCT, PRICE, CREATED FROM ORDERS WHERE CUSTOMER_ID = ? ORDER BY ORDER_ID")) {
                ps.setInt(1, 1);
                print(ps.executeQuery());
            }

            try (CallableStatement cs = conn.prepareCall("{call ORDERS_OF(?, ?)}")) {
                cs.setInt(1, 1);
                // The OUT parameter is registered before execute so that getBigDecimal(2) can read
                // it afterwards.
                cs.registerOutParameter(2, Types.DECIMAL);
                cs.execute();
                System.out.println("ORDERS_OF(1): TOTAL = " + cs.getBigDecimal(2));
                print(cs.getResultSet());
            }
        }
    }

    /**
     * Prints a header of column labels, then one line per row with the columns joined by " | ".
     */
    private static void print(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        StringBuilder line = new StringBuilder();
        for (int i = 1; i <= md.getColumnCount(); i++)
            line.append(i > 1 ? " | " : "").append(md.getColumnLabel(i));
        System.out.println(line);
        while (rs.next()) {
            line.setLength(0);
            for (int i = 1; i <= md.getColumnCount(); i++)
                line.append(i > 1 ? " | " : "").append(rs.getString(i));
            System.out.println(line);
        }
        rs.close();
    }
}
