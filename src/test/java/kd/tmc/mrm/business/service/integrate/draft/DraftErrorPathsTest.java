/*
 * Runs the interest-rate and exchange-rate draft jobs through each error path, one kind after the
 * other, and checks the single task log that each path leaves. Every case reloads rules.json and
 * then overlays a small JSON fragment that sets up its records. It runs the job with a manual
 * DataGetParam and reads back mrm_rate_draft_log. The lock test takes the job's own mutex
 * beforehand and frees it in a finally block, so the next kind or test can still take it.
 */
package kd.tmc.mrm.business.service.integrate.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetParam;
import kd.tmc.mrm.business.service.integrate.draft.exrate.ExRateDataGetService;
import kd.tmc.mrm.business.service.integrate.draft.intrate.IntRateDataGetService;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;

/** Each error path of both draft jobs ends in one failed task log, with no exception out. */
class DraftErrorPathsTest {

    /**
     * These kind keys are spliced into entity names such as mrm_rate_draft_cfg and
     * mrm_exrate_draft_cfg. Each key also selects the service, the operation, the expected log
     * risk type and the Chinese label used in messages.
     */
    private static final String[] KINDS = {"rate", "exrate"};

    private static void reset(String extraJson) throws Exception {
        DataStore.clear();
        DataStore.load(DraftErrorPathsTest.class.getResourceAsStream("/rules.json"));
        if (extraJson != null) {
            // Fragments are written with single quotes so they need no escaping inside Java
            // strings, and they are turned into JSON double quotes here. As a result, a fragment
            // cannot hold a literal apostrophe.
            DataStore.load(new ByteArrayInputStream(extraJson.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static void run(String kind, boolean update, long draftId) {
        boolean rate = "rate".equals(kind);
        // The update flag picks the _UPDATE operation for an existing draft, otherwise the _FETCH
        // one. For example, kind exrate with update true gives EXRATEDRAFT_UPDATE.
        ExecOpEnum op = rate ? (update ? ExecOpEnum.INRATEDRAFT_UPDATE : ExecOpEnum.INRATEDRAFT_FETCH)
                : (update ? ExecOpEnum.EXRATEDRAFT_UPDATE : ExecOpEnum.EXRATEDRAFT_FETCH);
        // The fetch tests pass draftId 0 because they name no existing draft.
        DataGetParam param = new DataGetParam("t", draftId, null, ExecTypeEnum.MANUAL, op);
        if (rate) {
            new IntRateDataGetService().execute(param);
        } else {
            new ExRateDataGetService().execute(param);
        }
    }

    private static DynamicObject failedLog(String kind, String message) {
        // Every log is loaded, not only one task's, so the count of one also proves that the run
        // wrote no extra log.
        DynamicObject[] logs = BusinessDataServiceHelper.load("mrm_rate_draft_log", "", new QFilter[0]);
        assertEquals(1, logs.length, kind);
        assertEquals("failed", logs[0].getString("execstatus"), kind);
        assertEquals(message, logs[0].getString("loginfo_tag"), kind);
        // The expected risk type is inrate for kind rate, not the kind key itself.
        assertEquals("rate".equals(kind) ? "inrate" : "exrate", logs[0].getString("risktype"));
        return logs[0];
    }

    private static String cn(String kind) {
        return "rate".equals(kind) ? "利率" : "汇率";
    }

    @Test
    void noEnabledConfig() throws Exception {
        for (String k : KINDS) {
            // The fragment marks config 5101 as disabled, and the expected message shows that no
            // enabled config is then left.
            reset("{'mrm_" + k + "_draft_cfg':[{'id':5101,'enable':false}]}");
            run(k, false, 0);
            failedLog(k, "未查询到启用的“" + cn(k) + "底稿配置”，请检查。");
        }
    }

    @Test
    void moreThanOneEnabledConfig() throws Exception {
        for (String k : KINDS) {
            // Enabling config 5102 is expected to produce the "more than one enabled" message, so
            // another enabled config must already exist in rules.json.
            reset("{'mrm_" + k + "_draft_cfg':[{'id':5102,'enable':true}]}");
            run(k, false, 0);
            failedLog(k, "存在多条启用的“" + cn(k) + "底稿配置”，请检查。");
        }
    }

    @Test
    void noDataSource() throws Exception {
        for (String k : KINDS) {
            // The expected message shows that config 5101, in the form given here, names no data
            // source.
            reset("{'mrm_" + k + "_draft_cfg':[{'id':5101,'enable':true}]}");
            run(k, false, 0);
            failedLog(k, "没有配置数据源。");
        }
    }

    @Test
    void draftAlreadyMadeToday() throws Exception {
        for (String k : KINDS) {
            // The two draft entities keep their creation date under different field names.
            String date = "rate".equals(k) ? "draftcreatetime" : "draftcreatedate";
            reset("{'mrm_" + k + "_draft':[{'id':8002,'" + date + "':'today'}]}");
            run(k, false, 0);
            failedLog(k, "当前系统日期已存在" + cn(k) + "底稿，不允许重复执行。");
            // The count of two includes draft 8002 from the fragment. A third draft would mean the
            // rejected run had still created one.
            assertEquals(2, BusinessDataServiceHelper.load("mrm_" + k + "_draft", "", new QFilter[0]).length, k);
        }
    }

    @Test
    void draftStillRunningIsNotUpdated() throws Exception {
        for (String k : KINDS) {
            reset("{'mrm_" + k + "_draft':[{'id':8001,'draftstatus':'running'}]}");
            // Updating draft 8001 while it is running must leave it untouched: its status stays
            // running and modifytime stays null.
            run(k, true, 8001);
            failedLog(k, "取数失败，存在正在执行的底稿取数任务，请结束后再试。");
            DynamicObject draft = DataStore.find("mrm_" + k + "_draft", 8001L);
            assertEquals("running", draft.getString("draftstatus"), k);
            assertNull(draft.get("modifytime"), k);
        }
    }

    @Test
    void aFailingSourceStillFinishesTheDraft() throws Exception {
        for (String k : KINDS) {
            // Data source 5003 points at entity "gone", which exists only as a bare
            // bos_entityobject record. The config lists source 5002 before it, so 5003 is the
            // source expected to fail during the run.
            reset("{'bos_entityobject':[{'id':'gone','number':'gone'}],'mrm_draft_datasource':[{'id':5003,'sourcebill':'cim_deposit',"
                    + "'sourceentity':'gone'}],'mrm_" + k + "_draft_cfg':[{'id':5101,'enable':true,'entryentity':[{'sourcebill':5002,'ruleid':'r'},"
                    + "{'sourcebill':5003,'ruleid':'r'}]}]}");
            run(k, true, 8001);
            DynamicObject draft = DataStore.find("mrm_" + k + "_draft", 8001L);
            assertEquals("finish", draft.getString("draftstatus"), k);
            // the rate draft's data and counts are rolled back; the exchange-rate draft keeps the first source's
            assertEquals("rate".equals(k) ? 0 : 1, draft.getDynamicObjectCollection("entryentity").size(), k);
        }
    }

    @Test
    void lockHeldByAnotherRunIsLeftToIt() throws Exception {
        for (String k : KINDS) {
            reset(null);
            // Each kind has its lock id, entity and operation name. The test must use the same
            // triple as the job, otherwise the two mutex requests would not collide.
            String[] lock = "rate".equals(k) ? new String[] {"inrate_drafttask_lockid", "mrm_rate_draft", "GetInRateDraftData"}
                    : new String[] {"exrate_drafttask_lockid", "mrm_exrate_draft", "GetExRateDraftData"};
            assertTrue(MutexServiceHelper.request(lock[0], lock[1], lock[2]));
            try {
                run(k, true, 8001);
                // The refused job logs the failure against draft 8001 and does not release the
                // lock the test holds, as the next check shows. The draft is expected to end with
                // status finish.
                assertEquals(8001L, failedLog(k, "获取不到网络互斥，可能存在正在执行的任务，请检查。").getLong("draftid"));
                assertFalse(MutexServiceHelper.request(lock[0], lock[1], lock[2]), k);
                assertEquals("finish", DataStore.find("mrm_" + k + "_draft", 8001L).getString("draftstatus"));
            } finally {
                // The lock is released in finally so that a failed assertion does not leave the
                // mutex held for the next kind or test.
                MutexServiceHelper.release(lock[0], lock[1], lock[2]);
            }
        }
    }
}
