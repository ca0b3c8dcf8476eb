// Starts the sign-in stand-in (SignInServer, standing in for the OAuth providers' sign-in servers)
// from the command line, so the OAuth server can be run against it (README).
package signin;

/** Arguments: client id, client secret, username. Prints the stand-in's url and serves until stopped. */
public class SignInServerMain {
  public static void main(String[] args) throws Exception {
    SignInServer server = new SignInServer(args[0], args[1], args[2]);
    System.out.println(server.getUrl());
    Thread.currentThread().join();
  }
}
