/*
 * A password field that checks its own text and keeps a bindable valid flag. That flag is true
 * while the control is disabled, or while the whole text matches the mask regex and is at least
 * the minimum length. A missing (null) text counts as valid only when nullable is set. A text
 * listener refuses to let the text grow past the maximum length. A listener on the flag puts the
 * invalid effect on the field while the flag is false and removes it when the flag turns true.
 */
package sk.lanbelor.controls;

import java.io.IOException;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.PasswordField;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;

public class ValidatedPasswordField extends PasswordField
{
    private final StringProperty mMask;
    private final IntegerProperty mMinLength;
    private final IntegerProperty mMaxLength;
    private final BooleanProperty mNullable;
    /**
     * Starts true, then bind() ties it to the combined check, so its value comes only from the
     * mask, length, nullable and disabled inputs.
     */
    private final BooleanProperty mValid = new SimpleBooleanProperty(true);

    /**
     * Each binding recomputes when the text, its own limit or the nullable flag changes; both are
     * combined with the disabled flag in bind().
     */
    private final BooleanBinding mMaskCheckBinding;
    private final BooleanBinding mMinLengthBinding;

    /**
     * Read each time validity turns false, so a replacement set through setInvalidEffect shows
     * from the next change to invalid onward.
     */
    private Effect mInvalidEffect = new DropShadow(BlurType.GAUSSIAN, Color.RED, 6, 0, 0, 0);

    public ValidatedPasswordField()
    {
        // The ".*" mask matches any text, and a minimum of -1 passes any length because every
        // length is at least -1; -1 as maximum means no limit.
        this(".*", -1, -1, true);
    }

    public ValidatedPasswordField(String mask, int minLength, int maxLength, boolean nullable)
    {
        // UI
        FXMLLoader loader = new FXMLLoader(getClass().getResource("ValidatedTextField.fxml"));
        // The FXML document is loaded with this field as both its root and its controller, so its
        // settings apply to this instance.
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // Properties
        mMask = new SimpleStringProperty(mask);
        mMinLength = new SimpleIntegerProperty(minLength);
        mMaxLength = new SimpleIntegerProperty(maxLength);
        mNullable = new SimpleBooleanProperty(nullable);

        // Must come after the properties are created, because the binding constructors register
        // those properties as dependencies.
        mMaskCheckBinding = new MaskCheckBinding();
        mMinLengthBinding = new MinLengthBinding();
        bind();
    }

    public BooleanProperty validProperty()
    {
        return mValid;
    }

    public ReadOnlyStringProperty maskProperty()
    {
        return mMask;
    }

    public ReadOnlyIntegerProperty minLengthProperty()
    {
        return mMinLength;
    }

    public ReadOnlyIntegerProperty maxLengthProperty()
    {
        return mMaxLength;
    }

    public ReadOnlyBooleanProperty nullableProperty()
    {
        return mNullable;
    }

    public boolean isValid()
    {
        return mValid.get();
    }

    public String getMask()
    {
        return mMask.get();
    }

    public void setMask(String mask)
    {
        this.mMask.set(mask);
    }

    public int getMinLength()
    {
        return mMinLength.get();
    }

    public void setMinLength(int minLength)
    {
        this.mMinLength.set(minLength);
    }

    public int getMaxLength()
    {
        return mMaxLength.get();
    }

    public void setMaxLength(int maxLength)
    {
        this.mMaxLength.set(maxLength);
    }

    public boolean getNullable()
    {
        return mNullable.get();
    }

    public void setNullable(boolean nullable)
    {
        this.mNullable.set(nullable);
    }

    public Effect getInvalidEffect()
    {
        return this.mInvalidEffect;
    }

    public void setInvalidEffect(Effect effect)
    {
        this.mInvalidEffect = effect;
    }

    private void bind()
    {
        // Max length
        textProperty().addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue)
            {
                // -1 means no upper limit. Text that grows past the limit goes back to the
                // previous value, and that setText fires this listener again with the previous
                // text. Text already past a lowered limit may shrink but not grow.
                if( mMaxLength.get() != -1 && textProperty().get() != null
                        && textProperty().get().length() > mMaxLength.get()
                        && (oldValue == null || textProperty().get().length() > oldValue.length()))
                    setText(oldValue);
            }
        });
        // Invalid effect
        mValid.addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue)
            {
                // For example, with minimum length 3, typing "ab" turns the flag false and the
                // drop shadow appears; a third character turns it true and the effect is removed.
                if(oldValue ^ newValue)
                    setEffect(newValue ? null : mInvalidEffect);
            }
        });
        // Valid property, bound after the effect listener so an invalid start shows the effect
        this.mValid.bind(disabledProperty().or(mMaskCheckBinding.and(mMinLengthBinding)));
    }

    private class MaskCheckBinding extends BooleanBinding
    {
        private MaskCheckBinding()
        {
            super.bind(textProperty(), mMask, mNullable);
        }

        @Override
        protected boolean computeValue()
        {
            // String.matches needs the whole text to match, so with mask "\\d{4}" the text "12a4"
            // and the text "12345" both fail.
            if(textProperty().get() != null)
                return textProperty().get().matches(mMask.get());
            return nullableProperty().get();
        }
    }

    private class MinLengthBinding extends BooleanBinding
    {
        private MinLengthBinding()
        {
            super.bind(textProperty(), mMinLength, mNullable);
        }

        @Override
        protected boolean computeValue()
        {
            if(textProperty().get() != null)
                return textProperty().get().length() >= mMinLength.get();
            return nullableProperty().get();
        }
    }
}
