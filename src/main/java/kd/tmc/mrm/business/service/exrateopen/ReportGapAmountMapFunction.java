/*
 * Re-derives the report-currency gap amount for rows that already carry capital, interest,
 * direction and currency columns, delegating conversion and sign to the owning model. Output rows
 * keep the input meta, changing only reportGapAmount.
 */
package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class ReportGapAmountMapFunction extends MapFunction {
    final RowMeta rowMeta;
    final ExRateGapAnalysisModel owner;
    ReportGapAmountMapFunction(ExRateGapAnalysisModel owner, RowMeta meta) {
        this.owner = owner;
        this.rowMeta = meta;
    }

    @Override
    public Object[] map(Row row) {
        List<Object> rowInfo = new ArrayList<>();
        BigDecimal capAmount = row.getBigDecimal("capAmount");
        BigDecimal inAmount = row.getBigDecimal("inAmount");
        BigDecimal cashFlowAmount = capAmount.add(inAmount);
        String inOrOut = row.getString("inOrOut");
        String billCurrency = row.getString("currencyNumber");
        // Quote lookups and missing-pair records go through the owner, so they share its cache and
        // tipPairs.
        BigDecimal reportGapAmount = owner.getReportGapAmount(cashFlowAmount, inOrOut, billCurrency);

        // Copying by the stored meta keeps column order identical to the input.
        for (String fieldName : rowMeta.getFieldNames()) {

            if (fieldName.equals("reportGapAmount")) {
                rowInfo.add(reportGapAmount);
            } else {
                rowInfo.add(row.get(fieldName));
            }
        }
        return rowInfo.toArray();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
