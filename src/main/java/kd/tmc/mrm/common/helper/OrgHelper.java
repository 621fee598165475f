/*
 * Resolves the org ids a query should cover. These are the orgs picked on a bill when there are
 * any, otherwise the orgs the permission service grants for the view type, app and entity.
 */
package kd.tmc.mrm.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限组织
 */
public class OrgHelper {

    /**
     * The chosen orgs' ids, else the orgs the user is permitted; null when every org is permitted.
     */
    public static List<Long> getPermOrgIds(DynamicObject orgView, DynamicObjectCollection orgs, String viewType,
                                           String appId, String entity) {
        if (orgs != null && !orgs.isEmpty()) {
            // Each picked row holds the org in its fbasedataid field.
            return orgs.stream().map(org -> org.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(viewType, appId, entity);
        // A caller must not treat the null result as an empty list.
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }
}
