package cs.jdbc.driver;

/**
 * Driver version information class.
 *
 */
public class DriverVersion
{

    public static void main(String[] args)
    {
        System.out.println("Composite JDBC driver version 8.2.0.001/JDK 11.0.3 compiled with -source 8 -target 8/2019-09-25 02:09:00 GMT");
        System.out.println("");
        System.out.println("Confidential property of Example Vendor Corp.");
        System.out.println("Copyright 2019");
        System.out.println("Example Vendor Corp. All rights reserved.");
    }
}
