import java.util.List;

import zallarex.lamlclnt.LAMLClient;

/**
 * Asks a LAD directory server about a group and a user through LAMLClient.
 * Usage: LAMLExample <LAD URL> <uid> <password> <app> <group> <SOE id>
 */
public class LAMLExample {
    public static void main(String[] args) throws Exception {
        LAMLClient laml = new LAMLClient(args[0]);
        if (!laml.connect(args[1], args[2], args[3])) {
            System.out.println("connect refused: " + laml.getReason());
            return;
        }
        List members = laml.getGroupUserList(args[4]);
        System.out.println(args[4] + " (" + laml.getGroupCount(args[4]) + "): " + members);
        String ritsId = laml.getUserRITSID(args[5]);
        System.out.println(args[5] + ": RITS id " + ritsId + ", mail " + laml.getUserEmail(args[5], LAMLClient.SOE_ID_TYPE)
            + ", active " + laml.isUserActive(ritsId, LAMLClient.RITS_ID_TYPE)
            + ", groups " + laml.getUserGroups(args[5], LAMLClient.SOE_ID_TYPE));
        System.out.println("disconnect: " + laml.disconnect());
    }
}
