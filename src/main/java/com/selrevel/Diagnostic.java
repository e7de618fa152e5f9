/*
 * Writes a plain-text health report for the local Java runtime and network to a PrintStream, with
 * one banner per check. The checks run in a fixed order: process name, system properties, network
 * interfaces, DNS lookups, then raw socket and HTTP(S) connections to fixed hosts. Each check
 * catches its own failures and prints the message, so a failed check does not stop the ones after
 * it. From the command line, an optional first argument names one more URL to fetch last. An
 * optional second argument "user:pass" installs JVM-wide credentials before that fetch.
 */
package com.selrevel;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Diagnostic application for Diarun
 */
public class Diagnostic {

    public static void main(String[] args) {
        section("Startup", System.out);
        System.out.println("Diagnostic started, Java must be installed.");

        diarunDiagnostics(System.out);

        if (args.length > 0) {
            if (args.length == 2) {
                // The regex removes everything from the first colon onward, so "alice:secret"
                // gives "alice". With no colon, both user and password are the whole argument.
                final String user = args[1].replaceAll(":.*","");
                // The greedy ".*:" removes everything up to the last colon, so "alice:secret"
                // gives "secret" and "a:b:c" gives "c".
                final String password = args[1].replaceAll(".*:","");
                // An empty side, as in ":secret" or "alice:", ends the run with -1 before the
                // extra URL is contacted.
                if("".equals(user) || "".equals(password) || user == null || password == null) {
                    System.out.println("Bad User / Pass");
                    System.exit(-1);
                }
                // The default Authenticator applies to the whole JVM, so it answers any auth
                // challenge from the connection below. It is installed only when exactly two
                // arguments are given.
                Authenticator.setDefault( new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, password.toCharArray());
                    }
                });
            }
            // Runs after every built-in check, so this URL's result is printed last.
            urlConnection(args[0], System.out);
        }
    }

    public static void diarunDiagnostics(PrintStream out) {
        pid(out);
        properties(out);
        interfaces(out);
        dns(out);
        connectivity(out);
    }

    private static void pid(PrintStream out) {
        section("PID", out);
        // On common JVMs the runtime name starts with the process id, as in "pid@host".
        out.println("PID: " + ManagementFactory.getRuntimeMXBean().getName());

    }

    /**
     * Check DNS is working and can resolve a known IP
     * @param out where to write the results to
     */
    private static void dns(PrintStream out) {
        section("DNS", out);
        try {
            out.print("www.vendor.example... ");
            // InetAddress prints as "name/address". A lookup failure prints the exception message
            // instead.
            out.println(InetAddress.getByName("www.vendor.example"));
        } catch (Exception e) {
            out.println(e.getMessage());
        }
        try {
            out.print("www.google.com... ");
            out.println(InetAddress.getByName("www.google.com"));
        } catch (Exception e) {
            out.println(e.getMessage());
        }
    }

    /**
     * Check internet connectivity works
     * @param out where to display the results to
     */
    private static void connectivity(PrintStream out) {

        section("Connectivity", out);

        try {
            out.print("Socket to www.vendor.example 80... ");
            // The constructor both resolves and connects, so " ok" proves only that a TCP
            // connection opened. No data is sent, and no TLS handshake is done on 443.
            Socket s = new Socket("www.vendor.example", 80);
            s.close();
            out.println(" ok");
        } catch (Exception e) {
            out.println(e.getMessage());
        }

        try {
            out.print("Socket to www.google.com 443... ");
            Socket s = new Socket("www.google.com", 443);
            s.close();
            out.println(" ok");
        } catch (Exception e) {
            out.println(e.getMessage());
        }

        urlConnection("http://www.vendor.example", out);
        urlConnection("https://www.google.com", out);

    }

    /**
     *
     * @param u URL to open and dump headers from
     * @param out where to write the result to
     */
    private static void urlConnection(String u, PrintStream out) {
        try {
            out.print("URLConnection to " + u + "... ");
            final URLConnection connection = new URL(u).openConnection();
            // Calling getResponseCode sends the request. A URL that is not http or https fails the
            // cast, and the catch below prints that error instead.
            out.println(((HttpURLConnection)connection).getResponseCode());
            // HttpURLConnection puts the status line under a null key, so one header line prints
            // as "null = [...]".
            final Map<String, List<String>> headers = connection.getHeaderFields();
            out.println("Headers:");
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                out.print("\t");
                out.print(e.getKey());
                out.print(" = ");
                out.println(e.getValue());
            }
        } catch (Exception e) {
            out.println(e.getMessage());
        }
        // Printed whether or not the connection succeeded, to keep the URL checks apart.
        out.println();
    }

    /**
     * Print a list of the networks interfaces and their addresses.
     *
     * @param out where to write the result to
     */
    private static void interfaces(PrintStream out) {
        section("Interfaces", out);
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();

            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                out.println("\nInterface " + ni.getDisplayName() + " (" + ni.getName() + ")");

                byte[] mac = ni.getHardwareAddress();
                // Interfaces with no hardware address, such as loopback, return null and get no
                // MAC line.
                if(mac != null) {
                    out.print("\tMAC: ");
                    for (int i = 0; i < mac.length; i++) {
                        // For a byte, %02X prints the unsigned value, so {0x00, 0x1A, 0xFF} prints
                        // "00-1A-FF". No dash follows the last byte.
                        out.format("%02X%s", mac[i], (i < mac.length -1) ? "-" : "");
                    }
                    out.println();
                }

                out.println("\tAddresses:");
                for (InterfaceAddress ip : ni.getInterfaceAddresses()) {
                    out.println("\t\t" + ip);
                }
            }
        } catch (SocketException e) {
            // The stack trace goes to standard error rather than to out, and any interfaces not
            // yet listed are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Print out all the java properties. The value of JAVA_HOME is helpful.
     *
     * @param out where to write the result to
     */
    private static void properties(PrintStream out) {
        section("Properties", out);
        Properties props = System.getProperties();
        // Properties iterate in hash order, not sorted.
        for (Map.Entry<?, ?> e : props.entrySet()) {
            out.print(e.getKey().toString());
            out.print(" = ");
            out.println(e.getValue().toString());
        }
    }

    /**
     * Prints two blank lines, then "================== DNS ==================", then a blank line.
     */
    private static void section(String s, PrintStream out) {
        out.print("\n\n");
        out.print("================== ");
        out.print(s);
        out.print(" ==================\n\n");
    }

}
