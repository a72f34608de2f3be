/*
 * Lets a user type a duration as hours (0 to 99) and minutes (0 to 59) in two text fields and
 * exposes it as a total minute count. The constructor loads the FXML layout with this object as
 * root and controller, so the fields are injected before the value and validation objects are
 * built. Each text listener reverts invalid input or recomputes the total. The total's listener
 * writes hours and minutes back into the fields, and a shared flag stops those writes from
 * recomputing the total mid-update. A validation binding over the total, the nullable flag, the
 * extra validator and the disabled state turns a red drop shadow on or off.
 */
package sk.lanbelor.controls;

import java.io.IOException;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Uses two {@link TextField} controls to allow user enter a duration in hours and minutes
 */
public class DurationInput extends HBox
{
    @FXML
    protected TextField mTxtHour;

    @FXML
    protected TextField mTxtMinute;


    private final BooleanProperty mNullable;
    /**
     * Total duration in minutes, or null when both fields are empty.
     */
    private final ObjectProperty<Integer> mMinutes;
    private final ValidationBinding mValidation;

    /**
     * Extra condition that must hold for validity; the default built in the constructor is always
     * true.
     */
    private BooleanBinding mAdditionalValidator;
    /**
     * Set only while the minutes listener writes the fields, so the text listeners skip validation
     * and recalculation for those writes.
     */
    private boolean mTextChangeListenersBlocked;

    private Effect mInvalidEffect = new DropShadow(BlurType.GAUSSIAN, Color.RED, 6, 0, 0, 0);

    public DurationInput()
    {
        this(true);
    }

    public DurationInput(boolean nullable)
    {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("DurationInput.fxml"));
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

        mNullable = new SimpleBooleanProperty(nullable);
        mMinutes = new SimpleObjectProperty<>();
        mAdditionalValidator = new SimpleBooleanProperty(false).not();
        mValidation = new ValidationBinding();

        init();
    }

    public BooleanBinding validProperty()
    {
        return mValidation;
    }

    public boolean isValid()
    {
        return mValidation.get();
    }


    /**
     * Unbinds first because unbind() reads the field and must detach the old validator;
     * invalidate() then recomputes with the new one.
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


    public ObjectProperty<Integer> minutesProperty()
    {
        return mMinutes;
    }

    public Integer getMinutes()
    {
        return mMinutes.get();
    }

    public void setMinutes(Integer minutes)
    {
        mMinutes.set(minutes);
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
                if (mTextChangeListenersBlocked)
                    return;

                // Three or more zeros, such as "000", or an hour outside 0 to 99 restores the
                // previous text, which fires this listener again with passing text; accepted text
                // updates the total.
                if (newS != null && newS.length() > 2 && newS.replace("0", "").isEmpty())
                    mTxtHour.setText(oldS);
                else if (!isHourStrValid(newS))
                    mTxtHour.setText(oldS);
                else
                    recalculateMinutes();
            }
        });

        mTxtMinute.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> value, String oldS, String newS)
            {
                if (mTextChangeListenersBlocked)
                    return;

                if (newS != null && newS.length() > 2 && newS.replace("0", "").isEmpty())
                    mTxtMinute.setText(oldS);
                else if (!isMinuteStrValid(newS))
                    mTxtMinute.setText(oldS);
                else
                    recalculateMinutes();
            }
        });


        mMinutes.addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> value, Integer oldMinutes, Integer minutes)
            {
                // Without the flag, writing the hour would recompute the total from the new hour
                // and the old minute text and overwrite mMinutes during this update.
                mTextChangeListenersBlocked = true;

                if (minutes == null)
                {
                    mTxtHour.setText(null);
                    mTxtMinute.setText(null);
                }
                else
                {
                    // 135 minutes becomes "02" and "15". With the text listeners blocked no range
                    // check runs, so 6000 minutes shows "100" as the hour.
                    String hour = String.format("%02d", minutes / 60);
                    String minute = String.format("%02d", minutes % 60);

                    // A field whose text already matches is left untouched.
                    if (!hour.equals(mTxtHour.getText()))
                        mTxtHour.setText(hour);

                    if (!minute.equals(mTxtMinute.getText()))
                        mTxtMinute.setText(minute);
                }

                mTextChangeListenersBlocked = false;
            }
        });
    }

    /**
     * Both fields empty means no duration. Otherwise a blank part counts as 0, so hour "1" with an
     * empty minute gives 60.
     */
    private void recalculateMinutes()
    {
        if ((mTxtHour.getText() == null || mTxtHour.getText().isEmpty()) &&
            (mTxtMinute.getText() == null || mTxtMinute.getText().isEmpty()))
        {
            setMinutes(null);
            return;
        }

        int hours = 0;
        int minutes = 0;

        try
        {
            hours = Integer.parseUnsignedInt(mTxtHour.getText());
        }
        catch (NumberFormatException ignore)
        {
            // a missing or unparsable part counts as 0
        }

        try
        {
            minutes = Integer.parseUnsignedInt(mTxtMinute.getText());
        }
        catch (NumberFormatException ignore)
        {
            // a missing or unparsable part counts as 0
        }

        int newMinutes = hours * 60 + minutes;
        // Sets only on a change, so typing "1" over "01" keeps the same total and the text is not
        // reformatted.
        if (getMinutes() == null || getMinutes() != newMinutes)
            setMinutes(newMinutes);
    }

    /**
     * Empty or null text is valid so the field can be cleared; the num < 0 check catches texts
     * above Integer.MAX_VALUE, which parseUnsignedInt returns as negative ints.
     */
    private boolean isHourStrValid(String val)
    {
        if (val == null || val.isEmpty())
            return true;

        try
        {
            int num = Integer.parseUnsignedInt(val);
            return !(num < 0 || num >= 100);
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }

    /**
     * Same rules as the hour check, limited to 0 to 59.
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

    private class ValidationBinding extends BooleanBinding
    {
        private ValidationBinding()
        {
            bind();
        }

        private void bind()
        {
            super.bind(minutesProperty(), mNullable, mAdditionalValidator, disabledProperty());
        }

        private void unbind()
        {
            super.unbind(minutesProperty(), mNullable, mAdditionalValidator, disabledProperty());
        }

        @Override
        protected boolean computeValue()
        {
            // Valid when disabled, or when the extra condition holds and either a total is set or
            // the control is nullable.
            return isDisabled() || ((getMinutes() != null || mNullable.get()) && mAdditionalValidator.get());
        }
    }
}
