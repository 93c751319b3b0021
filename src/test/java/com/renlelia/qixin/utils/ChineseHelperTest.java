package com.renlelia.qixin.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChineseHelperTest {

    @Test
    public void namesBecomeSearchKeys() {
        assertEquals("zhangsan", ChineseHelper.hanziToPinyin("张三"));
        assertEquals("zs", ChineseHelper.hanziToShortPinyin("张 三"));
        assertEquals("la", ChineseHelper.hanziToShortPinyin("李A"));
    }
}
