/*
 * Tests the shared draft-fetch helpers against rules.json. It checks how DataGetTaskLog derives
 * sub-task and main-task statuses and persists them, and that a fail log outlives a rollback of
 * the caller's transaction. It also checks how IdPaginator pages the ids of loan bills, bank and
 * inner-account balances, and letters of credit, and which values it keeps. Saved logs are read
 * back from mrm_rate_draft_log by task id.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mrm.common.entry.DraftCfgEntry;

class DraftCommonTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.clear();
        DataStore.load(getClass().getResourceAsStream("/rules.json"));
    }

    private static DynamicObject[] logs(String taskId) {
        return BusinessDataServiceHelper.load("mrm_rate_draft_log", "", new QFilter("taskid", "=", taskId).toArray());
    }

    /** Ends one sub-task per (total, failed) pair, derives the main status and gives "sub,sub>main". */
    private static String statuses(String taskId, int... counts) {
        // The helper drives the log in this sequence: initMainTask, initSubTask, one begin/end
        // pair per sub-task, endTaskLog, then persist.
        DataGetTaskLog log = DataGetTaskLog.createTaskLog();
        log.initMainTask(taskId, "inrate", "inrate_draft", "manual", new Date(), "inratedraft_fetch");
        List<DraftCfgEntry> subs = new ArrayList<>();
        // The counts are read in pairs, so an odd trailing value is ignored. Sub-task i gets
        // config id 5000+i, which the begin and end calls below reuse.
        for (int i = 0; i < counts.length / 2; i++) {
            subs.add(new DraftCfgEntry(5000L + i, "cim_deposit", "d", "cim_deposit", "mrm_rate_draft_data", "r"));
        }
        log.initSubTask(subs);
        for (int i = 0; i < subs.size(); i++) {
            log.beginSubTaskLog(5000L + i);
            // Pair i gives total counts[2i] and failed counts[2i+1]. For example, (5,2) ends the
            // second sub-task of "mix". The detail list a, b is saved joined as "ab".
            log.endSubTaskLog(5000L + i, counts[2 * i], counts[2 * i + 1], Arrays.asList("a", "b"));
        }
        log.endTaskLog(null, "m");
        log.persist(false);
        DynamicObject saved = logs(taskId)[0];
        return saved.getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("e_execstatus"))
                .collect(Collectors.joining(",")) + ">" + saved.getString("execstatus");
    }

    @Test
    void subTaskStatusesAndTheMainStatusDerivedFromThem() {
        // In "mix", (5,0) gives done, (5,2) partialsuccess, (0,2) failed and (0,0) done, and the
        // mixed result gives a partialsuccess main task. When every sub-task is done, the main
        // task is successful; when every sub-task fails, it is failed.
        assertEquals("done,partialsuccess,failed,done>partialsuccess", statuses("mix", 5, 0, 5, 2, 0, 2, 0, 0));
        assertEquals("done,done>successful", statuses("ok", 5, 0, 3, 0));
        assertEquals("failed,failed>failed", statuses("ko", 0, 1, 0, 3));
        DynamicObject partial = logs("mix")[0].getDynamicObjectCollection("entryentity").get(1);
        assertEquals("ab", partial.getString("e_detail_tag"));
        assertEquals(5, partial.getInt("e_count"));
        assertEquals(2, partial.getInt("e_failcount"));
    }

    @Test
    void failLogSurvivesTheCallersRollback() {
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(8001L, "mrm_rate_draft");
        // The fail log is created inside a new transaction that is then marked for rollback.
        // Finding the log afterwards shows that it was saved outside that transaction.
        try (TXHandle tx = TX.requiresNew()) {
            DataGetTaskLog.createFailLog(draft, "t", "inrate", "inrate_draft", "manual", new Date(), "inratedraft_fetch", "boom");
            tx.markRollback();
        }
        DynamicObject[] saved = logs("t");
        assertEquals(1, saved.length);
        assertEquals("failed", saved[0].getString("execstatus"));
        assertEquals("boom", saved[0].getString("loginfo_tag"));
        assertEquals(8001L, saved[0].getLong("draftid"));
        // The draft number comes from draft 8001 as loaded above.
        assertEquals("RD-1", saved[0].getString("draftno"));
    }

    @Test
    void idPagesFollowTheKeyInAscendingOrder() {
        // This creates 10002 loan bills with ids from 20002 down to 10001, all in org 11 except id
        // 10001, which is in org 12. That leaves 10001 matching ids, one more than the first page
        // holds.
        DynamicObject[] bills = new DynamicObject[10002];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = BusinessDataServiceHelper.newDynamicObject("cfm_loanbill_b_l");
            bills[i].set("id", 20002L - i);
            bills[i].set("org", i == bills.length - 1 ? 12L : 11L);
        }
        SaveServiceHelper.save(bills);
        IdPaginator pages = IdPaginator.createPaginatorBy("cfm_loanbill_b_l", new QFilter("org", "=", 11L));
        List<Object> first = pages.nextPageIds();
        // The ids were saved in descending order, yet the pages come in ascending id order: the
        // first runs from 10002 to 20001, and the one id left, 20002, forms the second page.
        assertEquals(10000, first.size());
        assertEquals(10002L, first.get(0));
        assertEquals(20001L, first.get(9999));
        assertTrue(pages.hasNext());
        assertEquals(Arrays.asList(20002L), pages.nextPageIds());
        assertFalse(pages.hasNext());
    }

    @Test
    void balancesAreTheLatestNonZeroOfOpenAccountsInTheLastMonth() {
        // With no filter, only balances 7202 and 7208 are expected. They are sorted here because
        // the order within the page is not asserted.
        IdPaginator bank = IdPaginator.createPaginatorBy("bei_bankbalance", null);
        assertEquals("[7202, 7208]", bank.nextPageIds().stream().sorted().collect(Collectors.toList()).toString());
        assertFalse(bank.hasNext());
        IdPaginator inner = IdPaginator.createPaginatorBy("ifm_accountbalance", null);
        assertEquals(Arrays.asList(7301L), inner.nextPageIds());
        assertFalse(inner.hasNext());
    }

    @Test
    void aLetterOfCreditWithoutArrivalKeepsItsFullAmountAndItsDueDate() {
        IdPaginator lc = IdPaginator.createPaginatorBy("lc_lettercredit", null);
        lc.nextPageIds();
        // compareTo is used so the scale of the stored amount does not matter. Letter 7401 keeps
        // the validdate it has in DataStore.
        assertEquals(0, new BigDecimal(500).compareTo((BigDecimal) lc.getByIdAndProp(7402L, "nonpayamount")));
        assertEquals(DataStore.find("lc_lettercredit", 7401L).getDate("validdate"), lc.getByIdAndProp(7401L, "validdate"));
    }
}
