package kd.tmc.mrm.business.service.scenariosimulation;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 情景模拟：按参考利率和日期取情景的利率及变动基点
 */
public class ScenarioSimulationService {

    private final DynamicObject scenario;

    public ScenarioSimulationService(DynamicObject scenario) {
        this.scenario = scenario;
    }

    /**
     * The scenario row of the reference rate that started last on or before the date gives
     * before_rate (percent), bp and ref_rate (the reference rate's name); yield_curve is the
     * scenario's curve name when it has one. No such row gives an empty map.
     */
    public Map<String, Object> getRate(Date date, Long referenceRateId) {
        DynamicObject match = null;
        for (DynamicObject row : scenario.getDynamicObjectCollection("entryentity")) {
            DynamicObject referenceRate = row.getDynamicObject("referencerate");
            Date startDate = row.getDate("startdate");
            if (referenceRate != null && Objects.equals(referenceRateId, referenceRate.getLong("id"))
                    && startDate != null && !startDate.after(date)
                    && (match == null || startDate.after(match.getDate("startdate")))) {
                match = row;
            }
        }
        Map<String, Object> rate = new HashMap<>();
        if (match == null) {
            return rate;
        }
        rate.put("before_rate", match.getBigDecimal("rate"));
        rate.put("bp", match.getBigDecimal("bp"));
        rate.put("ref_rate", match.getDynamicObject("referencerate").getString("name"));
        String yieldCurve = scenario.getString("yieldcurve");
        if (EmptyUtil.isNoEmpty(yieldCurve)) {
            rate.put("yield_curve", yieldCurve);
        }
        return rate;
    }
}
