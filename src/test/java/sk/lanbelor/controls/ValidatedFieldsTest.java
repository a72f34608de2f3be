/*
 * Checks the validated text field, password field, combo box and date picker: the mask and length
 * rules that decide validity, changes refused beyond the maximum length, key filtering by numeric
 * field type, additional validators and the disabled state. Each body runs on the FX thread
 * through onFx.
 */
package sk.lanbelor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import javafx.beans.property.SimpleBooleanProperty;
import sk.lanbelor.controls.ValidatedTextField.FieldType;

class ValidatedFieldsTest extends FxTest
{
    @Test
    void textFieldFollowsMaskLengthsValidatorAndDisabled() throws Exception
    {
        onFx(() -> {
            // DEFAULT type with a lowercase mask and a length of 3 to 5, starting empty and
            // therefore invalid.
            ValidatedTextField field = new ValidatedTextField(FieldType.DEFAULT, "[a-z]*", 3, 5, false, null);
            assertFalse(field.isValid());
            assertNotNull(field.getEffect());
            // "ab" is shorter than the minimum of 3, so the field is invalid.
            field.setText("ab");
            assertFalse(field.isValid());
            field.setText("abc");
            assertTrue(field.isValid());
            assertNull(field.getEffect());
            // Six characters exceed the maximum of 5, so the whole change is refused and "abc"
            // stays rather than being cut to "abcde".
            field.setText("abcdef");
            assertEquals("abc", field.getText());
            // "abc1" fits the length but not the mask, so the text is kept and the field turns
            // invalid; the mask affects validity, not entry.
            field.setText("abc1");
            assertFalse(field.isValid());
            // A maximum of 3 is below the current length of 4, so the append is refused and the
            // text is not cut.
            field.setMaxLength(3);
            field.appendText("x");
            assertEquals("abc1", field.getText());
            field.setMaxLength(5);

            field.setText("abcd");
            SimpleBooleanProperty extra = new SimpleBooleanProperty(false);
            // A false additional validator makes even text that matches the mask invalid.
            field.setAdditionalValidator(extra);
            assertFalse(field.isValid());
            // A disabled field counts as valid.
            field.setDisable(true);
            assertTrue(field.isValid());
            field.setDisable(false);
            extra.set(true);
            assertTrue(field.isValid());
        });
    }

    @Test
    void numericFieldTypesRefuseKeysThatDoNotFit() throws Exception
    {
        onFx(() -> {
            // UINT refuses a minus sign at either end.
            ValidatedTextField uint = new ValidatedTextField(FieldType.UINT, ".*", -1, -1, true);
            uint.setText("12");
            uint.appendText("-");
            uint.insertText(0, "-");
            assertEquals("12", uint.getText());

            ValidatedTextField integer = new ValidatedTextField(FieldType.INT, ".*", -1, -1, true);
            // INT accepts a lone leading "-" and then digits, but refuses a second minus sign.
            integer.setText("-");
            integer.appendText("7");
            integer.appendText("-");
            integer.insertText(0, "-");
            assertEquals("-7", integer.getText());

            ValidatedTextField decimal = new ValidatedTextField(FieldType.DECIMAL, ".*", -1, -1, true);
            // DECIMAL accepts the partial "1." and refuses the letter.
            decimal.setText("1.");
            decimal.appendText("5");
            decimal.appendText("x");
            assertEquals("1.5", decimal.getText());
            // Clearing to empty text is accepted.
            decimal.clear();
            assertEquals("", decimal.getText());
            // A leading sign and a point with no integer digits are accepted, giving "-.5".
            decimal.appendText("-");
            decimal.appendText(".");
            decimal.appendText("5");
            assertEquals("-.5", decimal.getText());
        });
    }

    @Test
    void passwordFieldFollowsMaskAndLengths() throws Exception
    {
        onFx(() -> {
            ValidatedPasswordField field = new ValidatedPasswordField("[0-9]*", 4, 6, false);
            assertFalse(field.isValid());
            field.setText("1234");
            assertTrue(field.isValid());
            // Seven characters exceed the maximum of 6, so "1234" stays.
            field.setText("1234567");
            assertEquals("1234", field.getText());
            // The text is kept but fails the digit mask.
            field.setText("12a4");
            assertFalse(field.isValid());
            // A maximum of 3 is below the current length of 4, so the append is refused.
            field.setMaxLength(3);
            field.appendText("5");
            assertEquals("12a4", field.getText());
        });
    }

    @Test
    void comboBoxNeedsSelectionAndHoldsTypedTextWithinMaxLength() throws Exception
    {
        onFx(() -> {
            ValidatedComboBox<String> box = new ValidatedComboBox<>(3, false);
            box.getItems().addAll("one", "two");
            // The box counts as invalid until an item is selected.
            assertFalse(box.isValid());
            assertNotNull(box.getEffect());
            box.getSelectionModel().select("two");
            assertTrue(box.isValid());

            box.setEditable(true);
            // "abc" fits the cap of 3, so "abcd" is refused and "abc" stays.
            box.getEditor().setText("abc");
            box.getEditor().setText("abcd");
            assertEquals("abc", box.getEditor().getText());
            // Lowering the cap to 2 leaves "abc" as it is but refuses the append.
            box.setMaxLength(2);
            box.getEditor().appendText("d");
            assertEquals("abc", box.getEditor().getText());
        });
    }

    @Test
    void datePickerNeedsDateAndAdditionalValidator() throws Exception
    {
        onFx(() -> {
            ValidatedDatePicker picker = new ValidatedDatePicker(null, false);
            // isIvalid is the picker's validity check; with no date it reports false and the
            // picker carries an effect.
            assertFalse(picker.isIvalid());
            assertNotNull(picker.getEffect());
            picker.setValue(LocalDate.of(2030, 5, 6));
            assertTrue(picker.isIvalid());
            assertNull(picker.getEffect());
            // A false additional validator makes the picker invalid despite the date.
            picker.setAdditionalValidator(new SimpleBooleanProperty(false));
            assertFalse(picker.isIvalid());
            // Passing null drops the additional validator, so the date alone decides again.
            picker.setAdditionalValidator(null);
            assertTrue(picker.isIvalid());
        });
    }
}
