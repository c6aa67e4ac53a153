/*
 * Reports whether a string equals none of the candidates, using Objects.equals so that a null
 * string matches a null candidate.
 */
package kd.tsc.tsrbd.common.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * @Description 字符串工具
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * 与所有候选值都不相等时返回 true
     */
    public static boolean noneMatchStr(String str, String... candidates) {
        return Arrays.stream(candidates).noneMatch(candidate -> Objects.equals(str, candidate));
    }
}
