/*
 * Combines a date picker and two text fields for hour and minute into one control whose value is a
 * LocalDateTime. The constructor loads the FXML layout with this object as root and controller,
 * which injects the three child controls, and then builds the bindings that depend on them.
 * Listeners revert out-of-range text. The hour and minute bindings parse the texts, and the value
 * binding joins them with the picked date and copies the result into the value property. That
 * property's listener writes a set value back into the fields. A validation binding tracks the
 * parts and the nullable, past-time, disabled and extra-validator settings, and its changes swap a
 * red drop shadow on or off.
 */
package sk.lanbelor.controls;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.Locale;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

/**
 * Uses {@link DatePicker} as well as {@link TextField} to allow both precise hours and
 *  minutes while entering a date
 */
public class DateTimePicker extends HBox
{
    @FXML
    protected DatePicker mDate;

    @FXML
    protected TextField mTxtHour;

    @FXML
    protected TextField mTxtMinute;

    /**
     * When true, a control with no date, hour or minute can still count as valid.
     */
    private final BooleanProperty mNullable;

    private final HourBinding mHour;
    private final MinuteBinding mMinute;
    /**
     * Joins the date with the parsed hour and minute; its listener copies each new result into
     * mValue.
     */
    private final ObjectBinding<LocalDateTime> mValueBinding;
    /**
     * Public value; writes to it are echoed into the three child fields by its listener.
     */
    private final ObjectProperty<LocalDateTime> mValue;
    private final ValidationBinding mValidation;
    private final BooleanProperty mAllowPastTime;
    private final FloatProperty mDisabledOpacity;

    /**
     * Extra condition that must be true for the control to be valid; replaced through
     * setAdditionalValidator.
     */
    private BooleanBinding mAdditionalValidator;

    /**
     * Effect applied to the whole control while validation is false.
     */
    private Effect mInvalidEffect = new DropShadow(BlurType.GAUSSIAN, Color.RED, 6, 0, 0, 0);

    public DateTimePicker()
    {
        this(true);
    }

    public DateTimePicker(boolean nullable)
    {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("DateTimePicker.fxml"));
        loader.setRoot(this);
        loader.setController(this);

        try
        {
            loader.load();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        // These are created after load() because the bindings below read the injected fields.
        // mHour and mMinute must exist before ValueBinding binds to them, and mAdditionalValidator
        // before ValidationBinding binds to it.
        mNullable = new SimpleBooleanProperty(nullable);
        mHour = new HourBinding();
        mMinute = new MinuteBinding();
        mValue = new SimpleObjectProperty<>();
        mValueBinding = new ValueBinding();
        mAllowPastTime = new SimpleBooleanProperty(true);
        // Negation of a constant false, so the default extra condition is always true and adds no
        // restriction.
        mAdditionalValidator = new SimpleBooleanProperty(false).not();
        mValidation = new ValidationBinding();
        mDisabledOpacity = new SimpleFloatProperty(0.5f);

        init();
    }

    private void init()
    {
        mValidation.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> value, Boolean oldValid, Boolean newValid)
            {
                if (oldValid ^ newValid)
                    setEffect(newValid ? null : mInvalidEffect);
            }
        });
        // The listener reports changes only, so an invalid start is shown here.
        setEffect(mValidation.get() ? null : mInvalidEffect);


        mTxtHour.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> value, String oldS, String newS)
            {
                // Reverts to the previous text when the new text is three or more zeros, such as
                // "000", or is not an hour from 0 to 23; "05" and "007" are kept. Writing oldS
                // fires this listener again with text that passes.
                if ((newS != null && newS.length() > 2 && newS.replace("0", "").length() == 0) ||
                        !isHourStrValid(newS))
                {
                    mTxtHour.setText(oldS);
                }


            }
        });

        mTxtMinute.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> value, String oldS, String newS)
            {
                if ((newS != null && newS.length() > 2 && newS.replace("0", "").length() == 0) ||
                        !isMinuteStrValid(newS))
                {
                    mTxtMinute.setText(oldS);
                }


            }
        });

        // Commits or reverts the typed date text each time the editor loses focus.
        mDate.getEditor().focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> value, Boolean oldFocused, Boolean newFocused)
            {
                if (oldFocused && !newFocused)
                {
                    String newS = mDate.getEditor().getText();

                    if (newS != null && !newS.isEmpty())
                    {
                        try
                        {
                            // Parsed in the default locale's short date style, the same format
                            // used to restore the text below.
                            LocalDate newDate = LocalDate.parse(newS, DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
                            if (!newDate.equals(mDate.getValue()))
                                mDate.setValue(newDate);
                        }
                        catch(DateTimeParseException ex)
                        {
                            // Unparsable text is replaced by the current date in that format, or
                            // cleared when no date is set.
                            mDate.getEditor().setText(mDate.getValue() == null ? null :
                                    mDate.getValue().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
                        }
                    }
                    else
                    {
                        // An empty editor clears the date, which also makes the hour and minute
                        // fields read-only.
                        mDate.setValue(null);
                    }
                }
            }
        });


        mValueBinding.addListener(new ChangeListener<LocalDateTime>() {
            @Override
            public void changed(ObservableValue<? extends LocalDateTime> value, LocalDateTime oldV, LocalDateTime newV)
            {
                // A bound property throws on set, so an externally bound value is never written
                // from the fields. Nor is a value made while a time text is out of range: its
                // listener restores the previous text.
                if (!mValue.isBound() && isHourStrValid(mTxtHour.getText()) && isMinuteStrValid(mTxtMinute.getText()))
                    setValue(newV);
            }
        });

        mValue.addListener(new ChangeListener<LocalDateTime>() {
            @Override
            public void changed(ObservableValue<? extends LocalDateTime> value, LocalDateTime oldV, LocalDateTime newV)
            {
                // Writing the fields feeds each change back through the hour, minute and value
                // bindings, which may write intermediate combinations back into mValue while this
                // listener runs.
                mDate.setValue(newV == null ? null : newV.toLocalDate());
                mTxtHour.setText(newV == null ? null : String.format("%02d", newV.getHour()));
                mTxtMinute.setText(newV == null ? null : String.format("%02d", newV.getMinute()));
            }
        });


        mDate.setDayCellFactory(new Callback<DatePicker, DateCell>() {
            @Override
            public DateCell call(DatePicker datePicker)
            {
                return new DateCell(){
                    @Override
                    public void updateItem(LocalDate date, boolean empty)
                    {
                        super.updateItem(date, empty);
                        // When past times are disallowed, days before today are tinted and
                        // disabled so they cannot be picked.
                        if (!getAllowPastTime() && date.isBefore(LocalDate.now()))
                        {
                            setStyle("-fx-background-color: #ffc2c2;");
                            setDisable(true);
                        }


                    }
                };
            }
        });

        mDisabledOpacity.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> value, Number oldV, Number newV)
            {
                // The style is only written when the value changes while the control is disabled.
                // Locale.US keeps a dot as the decimal separator, so 0.5f gives "-fx-opacity:
                // 0.5;".
                if (newV != oldV && isDisabled())
                {
                    String style = String.format(Locale.US, "-fx-opacity: %.1f;", newV);
                    mDate.setStyle(style);
                    mDate.getEditor().setStyle(style);
                    mTxtHour.setStyle(style);
                    mTxtMinute.setStyle(style);
                }
            }
        });


        // With past times disallowed the date text cannot be typed, so a date can only be chosen
        // from the calendar, where past days are disabled.
        mDate.editableProperty().bind(allowPastTimeProperty());
        // Hour and minute can be typed only once a date is set.
        mTxtHour.editableProperty().bind(mDate.valueProperty().isNotNull());
        mTxtMinute.editableProperty().bind(mDate.valueProperty().isNotNull());
    }

    public BooleanBinding validProperty()
    {
        return mValidation;
    }

    public boolean isValid()
    {
        return mValidation.get();
    }



    public Effect getInvalidEffect()
    {
        return mInvalidEffect;
    }

    /**
     * The new effect is applied at the next change of validity; an effect already shown stays
     * until then.
     */
    public void setInvalidEffect(Effect invalidEffect)
    {
        mInvalidEffect = invalidEffect;
    }

    /**
     * Unbinds before swapping because unbind() reads the field and must detach the old validator;
     * invalidate() then forces a recompute with the new one.
     */
    public void setAdditionalValidator(BooleanBinding additionalValidator)
    {
        mValidation.unbind();
        mAdditionalValidator = additionalValidator;
        mValidation.bind();
        mValidation.invalidate();
    }

    public ReadOnlyBooleanProperty nullableProperty()
    {
        return mNullable;
    }

    public boolean getNullable()
    {
        return mNullable.get();
    }

    public void setNullable(boolean nullable)
    {
        mNullable.set(nullable);
    }


    public ObjectProperty<LocalDateTime> valueProperty()
    {
        return mValue;
    }

    public LocalDateTime getValue()
    {
        return mValue.get();
    }

    public void setValue(LocalDateTime date)
    {
        mValue.set(date);
    }


    public BooleanProperty allowPastTimeProperty()
    {
        return mAllowPastTime;
    }

    public boolean getAllowPastTime()
    {
        return mAllowPastTime.get();
    }

    public void setAllowPastTime(boolean allowPastTime)
    {
        mAllowPastTime.set(allowPastTime);
    }

    /**
     * Sets only the picker's date; the value follows through the value binding.
     */
    public void setDate(LocalDate date)
    {
        mDate.setValue(date);
    }

    /**
     * Formats with two digits, so 7 becomes "07"; an hour above 23 or a negative one is rejected
     * by the hour text listener, which restores the previous text.
     */
    public void setHour(int hour)
    {
        mTxtHour.setText(String.format("%02d", hour));
    }

    public void setMinute(int minute)
    {
        mTxtMinute.setText(String.format("%02d", minute));
    }


    public FloatProperty disabledOpacityProperty()
    {
        return mDisabledOpacity;
    }

    public float getDisabledOpacity()
    {
        return mDisabledOpacity.get();
    }

    public void setDisabledOpacity(float disabledOpacity)
    {
        mDisabledOpacity.set(disabledOpacity);
    }



    /**
     * Empty or null text is valid so a field can be cleared. parseUnsignedInt rejects a minus sign
     * but returns numbers above Integer.MAX_VALUE as negative ints, such as "3000000000", hence
     * the num < 0 check; non-numeric text fails parsing.
     */
    private boolean isHourStrValid(String val)
    {
        if (val == null || val.isEmpty())
            return true;

        try
        {
            int num = Integer.parseUnsignedInt(val);
            return !(num < 0 || num >= 24);
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }

    /**
     * Same rules as the hour check, with a range of 0 to 59.
     */
    private boolean isMinuteStrValid(String val)
    {
        if (val == null || val.isEmpty())
            return true;

        try
        {
            int num = Integer.parseUnsignedInt(val);
            return !(num < 0 || num >= 60);
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }


    /**
     * Parsed hour, or null while the text is empty or out of range; recomputed on each text
     * change.
     */
    private class HourBinding extends ObjectBinding<Integer>
    {
        private HourBinding()
        {
            super.bind(mTxtHour.textProperty());
        }

        @Override
        protected Integer computeValue()
        {
            String txt = mTxtHour.getText();

            return txt == null || txt.isEmpty() || !isHourStrValid(txt) ? null : Integer.parseUnsignedInt(txt);
        }
    }

    /**
     * Minute counterpart of HourBinding, null while the text is empty or out of range.
     */
    private class MinuteBinding extends ObjectBinding<Integer>
    {
        private MinuteBinding()
        {
            super.bind(mTxtMinute.textProperty());
        }

        @Override
        protected Integer computeValue()
        {
            String txt = mTxtMinute.getText();

            return txt == null || txt.isEmpty() || !isMinuteStrValid(txt) ? null : Integer.parseUnsignedInt(txt);
        }
    }

    private class ValueBinding extends ObjectBinding<LocalDateTime>
    {
        private ValueBinding()
        {
            super.bind(mDate.valueProperty(), mHour, mMinute);
        }

        @Override
        protected LocalDateTime computeValue()
        {
            // Null without a date or when both time parts are empty; a single missing part counts
            // as 0, so a date plus hour "9" and an empty minute gives 09:00.
            if (mDate.getValue() == null || (mHour.get() == null && mMinute.get() == null))
                return null;

            LocalTime time = LocalTime.of((mHour.get() == null ? 0 : mHour.get()), (mMinute.get() == null ? 0 : mMinute.get()));

            return LocalDateTime.of(mDate.getValue(), time);
        }
    }

    /**
     * Bound to the inputs the verdict reads; mValue and the current time are read but not bound,
     * so they are only reconsidered when one of these changes.
     */
    private class ValidationBinding extends BooleanBinding
    {
        private ValidationBinding()
        {
            bind();
        }

        private void bind()
        {
            super.bind(mDate.valueProperty(), mHour, mMinute, mNullable, mAllowPastTime, mAdditionalValidator, disabledProperty());
        }

        private void unbind()
        {
            super.unbind(mDate.valueProperty(), mHour, mMinute, mNullable, mAllowPastTime, mAdditionalValidator, disabledProperty());
        }

        @Override
        protected boolean computeValue()
        {
            // A disabled control is always valid, so it never shows the invalid effect.
            if (isDisabled())
                return true;

            // A fully empty control is valid only when nullable and the extra condition holds.
            if (mDate.getValue() == null && mHour.get() == null && mMinute.get() == null)
            {
                if (!mNullable.get())
                    return false;

                return mAdditionalValidator.get();
            }

            // Otherwise all three parts must be set, so a date plus hour 9 with an empty minute is
            // invalid even though the value binding yields 09:00. With past times disallowed the
            // value must also not be before now.
            return mAdditionalValidator.get() && mDate.getValue() != null && mHour.get() != null &&
                    mMinute.get() != null && mValue.get() != null &&
                    (getAllowPastTime() || !mValue.get().isBefore(LocalDateTime.now()));
        }
    }
}
