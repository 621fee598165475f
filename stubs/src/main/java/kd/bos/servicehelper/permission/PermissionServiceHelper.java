// Stand-in for the platform (kd.bos), written from its callers: the current user's permitted orgs.
// The host's permission service is not rebuilt: this stand-in grants every org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(String viewType, String appId, String entity) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }
}
