/*
 * Example: an application activating its licence with the client, then printing what came back.
 * The working dir's licensing.properties points at the back end (for a try, the stand-in).
 *
 *   java -cp "target/classes:target/dependency/*" example/ActivateExample.java <working dir> <product> <voucher>
 */
import it.ralvanex.armpclient.ARMPClient;
import it.ralvanex.armpclient.exception.ArubaLicensingException;

/**
 * Activates once from the command line and reports the result through the exit status: 0 when
 * activated, 1 when refused, 2 for bad usage.
 */
public class ActivateExample {

    public static void main(String[] args) {
        // Exactly three arguments are needed, and any other count stops before a client is built.
        if (args.length != 3) {
            System.err.println("usage: ActivateExample <working dir> <product> <voucher>");
            System.exit(2);
        }
        try {
            // Activation runs inside the constructor, so reaching the next line means it
            // succeeded; the seventh to ninth arguments are the certificate path and the two
            // revocation switches (named as in ActivationTest), here null and off.
            ARMPClient client = new ARMPClient(args[0], args[1], args[2], false, true, true, null, false, false, true,
                    null, null, null, null, null, null, null, null, null, null);
            System.out.println("Activated, machine UUID: " + client.getMachineUUID());
        } catch (ArubaLicensingException ex) {
            // The code error names the failure, for example LICENSING_SERVER_ERROR or
            // CERTIFICATE_NOT_VALID.
            System.out.println("Not activated: " + ex.getCodeError() + ": " + ex.getMessage());
            System.exit(1);
        }
    }
}
