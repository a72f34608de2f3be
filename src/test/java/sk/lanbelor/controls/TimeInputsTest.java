/*
 * Checks DateTimePicker and DurationInput: joining the parts into one value, splitting a value
 * back into two-digit hour and minute text, refusing parts out of range, and validity that follows
 * the past-time rule, the additional validator and the disabled state. The tests reach directly
 * into the fields mDate, mTxtHour and mTxtMinute. assertNotObserved confirms that replacing the
 * additional validator stops the old validator from invalidating validity.
 */
package sk.lanbelor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.DateCell;

class TimeInputsTest extends FxTest
{
    /**
     * Shared expected value; its hour 7 and minute 45 are what the out-of-range test expects to
     * survive.
     */
    private static final LocalDateTime VALUE = LocalDateTime.of(2030, 5, 6, 7, 45);

    @Test
    void dateTimePickerJoinsDateHourAndMinute() throws Exception
    {
        onFx(() -> {
            DateTimePicker picker = new DateTimePicker(false);
            // Built with false and no value, the picker counts as invalid and carries an effect.
            assertFalse(picker.isValid());
            assertNotNull(picker.getEffect());
            picker.setDate(VALUE.toLocalDate());
            picker.setHour(7);
            picker.setMinute(45);
            assertEquals(VALUE, picker.getValue());
            assertTrue(picker.isValid());

            // setValue splits the value into the date and zero-padded text, so hour 3 becomes "03"
            // and minute 4 becomes "04".
            picker.setValue(LocalDateTime.of(2031, 1, 2, 3, 4));
            assertEquals(LocalDate.of(2031, 1, 2), picker.mDate.getValue());
            assertEquals("03", picker.mTxtHour.getText());
            assertEquals("04", picker.mTxtMinute.getText());
            assertEquals(LocalDateTime.of(2031, 1, 2, 3, 4), picker.getValue());
        });
    }

    @Test
    void dateTimePickerKeepsTimeWhenPartIsOutOfRange() throws Exception
    {
        onFx(() -> {
            DateTimePicker picker = new DateTimePicker();
            picker.setValue(VALUE);
            // An hour of 25 and a minute text of "61" are both refused, so "07", "45" and the
            // value stay unchanged.
            picker.setHour(25);
            picker.mTxtMinute.setText("61");
            assertEquals("07", picker.mTxtHour.getText());
            assertEquals("45", picker.mTxtMinute.getText());
            assertEquals(VALUE, picker.getValue());
        });
    }

    @Test
    void dateTimePickerValidityFollowsPastTimeValidatorAndDisabled() throws Exception
    {
        onFx(() -> {
            DateTimePicker picker = new DateTimePicker();
            assertTrue(picker.isValid());
            picker.setValue(LocalDateTime.of(2020, 1, 1, 10, 0));
            assertTrue(picker.isValid());
            // A past value stays valid until past time is refused.
            picker.setAllowPastTime(false);
            assertFalse(picker.isValid());
            // The day cell factory is called directly, and a cell given yesterday's date is
            // expected to be disabled, so past days cannot be picked.
            DateCell cell = picker.mDate.getDayCellFactory().call(picker.mDate);
            cell.updateItem(LocalDate.now().minusDays(1), false);
            assertTrue(cell.isDisable());

            picker.setValue(VALUE);
            // old.and(old) gives a binding that listens on old, so the picker depends on old until
            // that validator is replaced.
            SimpleBooleanProperty old = new SimpleBooleanProperty(true);
            picker.setAdditionalValidator(old.and(old));
            assertTrue(picker.isValid());
            // A binding with no dependencies is always false.
            picker.setAdditionalValidator(Bindings.createBooleanBinding(() -> false));
            assertFalse(picker.isValid());
            assertNotNull(picker.getEffect());
            assertNotObserved(old, picker.validProperty());

            // A disabled picker counts as valid whatever its validator says.
            picker.setDisable(true);
            assertTrue(picker.isValid());
            // The opacity is written as an inline style on the hour field, with 0.3f printed as
            // "0.3".
            picker.setDisabledOpacity(0.3f);
            assertEquals("-fx-opacity: 0.3;", picker.mTxtHour.getStyle());
        });
    }

    /**
     * A validator that was replaced no longer invalidates validity when it changes.
     */
    private static void assertNotObserved(SimpleBooleanProperty oldValidator, BooleanBinding valid)
    {
        // An array, so the lambda can change the count.
        int[] invalidations = { 0 };
        // Typing the parameter as Observable picks the InvalidationListener overload; it fires
        // only when the binding goes from valid to invalid, which the isValid call just before
        // this helper makes possible.
        valid.addListener((Observable observable) -> invalidations[0]++);
        oldValidator.set(false);
        assertEquals(0, invalidations[0]);
    }

    @Test
    void durationInputJoinsHoursAndMinutes() throws Exception
    {
        onFx(() -> {
            DurationInput input = new DurationInput(false);
            assertFalse(input.isValid());
            assertNotNull(input.getEffect());
            // "2" hours and "15" minutes give 2 × 60 + 15 = 135 minutes.
            input.mTxtHour.setText("2");
            input.mTxtMinute.setText("15");
            assertEquals(135, input.getMinutes());
            assertTrue(input.isValid());

            // 75 minutes splits into "01" hours and "15" minutes.
            input.setMinutes(75);
            assertEquals("01", input.mTxtHour.getText());
            assertEquals("15", input.mTxtMinute.getText());
            // "100" hours and "60" minutes are both refused, so the text and the 75 minutes stay.
            input.mTxtHour.setText("100");
            input.mTxtMinute.setText("60");
            assertEquals("01", input.mTxtHour.getText());
            assertEquals("15", input.mTxtMinute.getText());
            assertEquals(75, input.getMinutes());
        });
    }

    @Test
    void durationInputSeesNewValidatorAtOnce() throws Exception
    {
        onFx(() -> {
            DurationInput input = new DurationInput();
            input.setMinutes(10);
            SimpleBooleanProperty old = new SimpleBooleanProperty(true);
            // The validator depends on old, so the helper can later check that the input stopped
            // listening to it.
            input.setAdditionalValidator(old.and(old));
            assertTrue(input.isValid());
            input.setAdditionalValidator(Bindings.createBooleanBinding(() -> false));
            assertFalse(input.isValid());
            assertNotNull(input.getEffect());
            assertNotObserved(old, input.validProperty());
        });
    }
}
