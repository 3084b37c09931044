/*
 * Checks isEmailValid: surrounding spaces are trimmed before matching, and a missing domain, blank
 * text and null are all rejected.
 */
package com.quatalor.core.validator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidationRuleTest {

    @Test
    public void emailIsTrimmedAndMatched() {
        assertTrue(ValidationRule.isEmailValid("  jane.doe@example.com "));
        assertFalse(ValidationRule.isEmailValid("jane.doe@"));
        // Blank input trims to nothing and yields false rather than an exception.
        assertFalse(ValidationRule.isEmailValid("   "));
        assertFalse(ValidationRule.isEmailValid(null));
    }
}
