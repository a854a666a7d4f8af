/*
 * Checks UsedValidation through ForecastPlanExample.validate on schemes from example/data.json. A
 * scheme that another record references is refused with a FatalError whose text depends on the
 * operate key, and an unreferenced scheme passes.
 */
package kd.scmc.pm.forecastplan.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.List;

import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UsedValidationTest {

    @BeforeAll
    static void readData() throws IOException {
        BusinessDataServiceHelper.readDataFile(new File("example/data.json"));
    }

    @Test
    void deleteRefusesReferencedSchemesAndPassesTheOthers() {
        // 10 is referenced by a pm_forecastplanbill, 11 by a pm_forecastplansrc; 12 by none, beside
        // a pm_forecastplansrc whose scheme is null.
        String refused = " FatalError 备货计划方案已经有单据引用，不可以删除。";
        // The lines follow the input order, one per scheme, since each scheme gets at most one
        // message here.
        assertEquals(List.of("10" + refused, "11" + refused, "12 passed"),
                ForecastPlanExample.validate("delete", List.of(10L, 11L, 12L)));
    }

    @Test
    void anotherKeyRefusesWithTheModifyMessage() {
        assertEquals(List.of("11 FatalError 备货计划方案已经有单据引用，不可以修改。"),
                ForecastPlanExample.validate("save", List.of(11L)));
    }
}
