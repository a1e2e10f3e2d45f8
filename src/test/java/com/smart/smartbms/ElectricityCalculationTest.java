/*
 * Drives ElectricityCalculation with fixed voltages and compares the whole-percent results. Most
 * cases go through settled, which repeats one reading ten times so that earlier readings no longer
 * affect the answer.
 */
package com.smart.smartbms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GetElectricity: its table, its linear band, its limits and its start. */
public class ElectricityCalculationTest {

    /** Ten equal readings fill the history, so the smoothed result is that reading's own. */
    private static int settled(float voltage) {
        ElectricityCalculation calculation = new ElectricityCalculation();
        int result = 0;
        for (int i = 0; i < 10; i++) {
            result = calculation.GetElectricity(voltage);
        }
        return result;
    }

    @Test
    public void tableSteps() {
        // Readings a few millivolts apart land one percent apart: 3.278 V gives 31 and 3.280 V
        // gives 32.
        assertEquals(1, settled(2.948f));
        assertEquals(31, settled(3.278f));
        assertEquals(32, settled(3.280f));
        assertEquals(33, settled(3.283f));
        assertEquals(34, settled(3.285f));
        assertEquals(35, settled(3.286f));
    }

    @Test
    public void linearBandAndLimits() {
        assertEquals(53, settled(3.300f));
        assertEquals(99, settled(3.336f));
        assertEquals(99, settled(3.380f));
        // 3.380 V still gives 99, and 3.381 V is the first tested value to reach 100.
        assertEquals(100, settled(3.381f));
        assertEquals(0, settled(2.837f));
        assertEquals(100, settled(3.000f));
    }

    @Test
    public void firstReadingsAfterStartAreAveragedWithFullCharge() {
        ElectricityCalculation calculation = new ElectricityCalculation();
        // A fresh instance answers 100 for its first low reading and 87 for its second, so the
        // shown charge starts at full and falls over later readings.
        assertEquals(100, calculation.GetElectricity(2.5f));
        assertEquals(87, calculation.GetElectricity(2.5f));
    }
}
