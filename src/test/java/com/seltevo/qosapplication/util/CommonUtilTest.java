/*
 * Checks CommonUtil's speed conversions and formatting. 1 KB becomes 8192 bits, that is 1024 bytes
 * times 8, and a round trip keeps 1234.5 to within 1e-9. formatSpeed rounds to two decimals for
 * SPEED_MB (9.876 to "9.88") and to one for SPEED_KB (1234.56 to "1234.6").
 */
package com.seltevo.qosapplication.util;

import static org.junit.Assert.assertEquals;

import com.seltevo.qosapplication.constants.Constants;

import org.junit.Test;

public class CommonUtilTest {

    @Test
    public void speedsGoToBitsPerSecondAndBack() {
        assertEquals(8192.0, CommonUtil.convertKBToBit(1), 0);
        assertEquals(1.0, CommonUtil.convertBitToKb(8192), 0);
        assertEquals(1234.5, CommonUtil.convertBitToKb(CommonUtil.convertKBToBit(1234.5)), 1e-9);
    }

    @Test
    public void speedsAreFormattedForTheirUnit() {
        assertEquals("9.88", CommonUtil.formatSpeed(9.876, Constants.SPEED_MB));
        assertEquals("1234.6", CommonUtil.formatSpeed(1234.56, Constants.SPEED_KB));
    }
}
