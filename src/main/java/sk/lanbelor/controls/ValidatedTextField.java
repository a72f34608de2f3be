/*
 * A text field that filters typing by number type and maximum length, and reports whether its
 * content meets a mask, a minimum length and an optional outside validator. The constructor sets
 * the initial text and loads the shared FXML with this object as root and controller. It then
 * creates the rule properties and bindings; init() adds the input filter and the effect listener,
 * and bind() ties mValid to the rules. Edits that break the type or length filter are undone by
 * restoring the previous text. The mask, the minimum length and the outside validator only mark
 * the field invalid, which shows mInvalidEffect.
 */
package sk.lanbelor.controls;

import java.io.IOException;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;

/**
 * Textfield with validation. You can validate your input by mask or minimum length.
 */
public class ValidatedTextField extends TextField
{
    private final StringProperty mMask;
    private final IntegerProperty mMinLength;
    private final IntegerProperty mMaxLength;
    private final BooleanProperty mNullable;
    private final ObjectProperty<FieldType> mFieldType;
    private final BooleanProperty mValid = new SimpleBooleanProperty(true);

    private final BooleanBinding mMaskCheckBinding;
    private final BooleanBinding mMinLengthBinding;

    /**
     * Caller-supplied condition that is ANDed into mValid; it is an always-true property when none
     * is given.
     */
    private BooleanProperty mAdditionalValidator;

    private Effect mInvalidEffect = new DropShadow(BlurType.GAUSSIAN, Color.RED, 6, 0, 0, 0);

    public ValidatedTextField()
    {
        // Defaults: FieldType.DEFAULT (no type filter), mask .*, no minimum, no maximum, and null
        // text counts as valid.
        this(".*", -1, -1, true);
    }

    public ValidatedTextField(String mask, int minLength, int maxLength, boolean nullable)
    {
        this(FieldType.DEFAULT, mask, minLength, maxLength, nullable, null);
    }

    public ValidatedTextField(FieldType type, String mask, int minLength, int maxLength, boolean nullable)
    {
        this(type, mask, minLength, maxLength, nullable, null);
    }

    public ValidatedTextField(FieldType type, String mask, int minLength, int maxLength, boolean nullable, String text)
    {
        // The initial text is set before init() adds the input filter, so it is checked only by
        // the validity bindings, not by type or maximum length.
        super(text);

        // ui
        FXMLLoader loader = new FXMLLoader(getClass().getResource("ValidatedTextField.fxml"));
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch(IOException exception) {
            throw new RuntimeException(exception);
        }

        // properties
        mMask = new SimpleStringProperty(mask);
        mMinLength = new SimpleIntegerProperty(minLength);
        mMaxLength = new SimpleIntegerProperty(maxLength);
        mNullable = new SimpleBooleanProperty(nullable);
        mFieldType = new SimpleObjectProperty<>(type);

        mMaskCheckBinding = new MaskCheckBinding();
        mMinLengthBinding = new MinLengthBinding();
        mAdditionalValidator = new SimpleBooleanProperty(true);
        // With init() first, the effect listener exists when bind() delivers the first result, so
        // a field that starts invalid shows the effect at once.
        init();
        bind();
    }


    public ReadOnlyObjectProperty<FieldType> fieldTypeProperty()
    {
        return mFieldType;
    }

    /**
     * Read-only view of mValid; validity changes only through the rules, the disabled state and
     * the outside validator.
     */
    public ReadOnlyBooleanProperty validProperty()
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

    public FieldType getFieldType()
    {
        return mFieldType.get();
    }

    public void setFieldType(FieldType type)
    {
        // A new type applies only to later edits; text already in the field is not filtered again.
        this.mFieldType.set(type);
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

    /**
     * The new effect is used at the next change from valid to invalid; an effect already showing
     * stays.
     */
    public void setInvalidEffect(Effect effect)
    {
        this.mInvalidEffect = effect;
    }

    /**
     * Null restores the always-true validator. Otherwise the caller keeps the property, and each
     * change to it re-evaluates mValid. Example: a validator that is false marks the field invalid
     * even when mask and length pass, unless the field is disabled.
     */
    public void setAdditionalValidator(BooleanProperty validator)
    {
        if (validator == null)
            this.mAdditionalValidator = new SimpleBooleanProperty(true);
        else
            this.mAdditionalValidator = validator;
        // Rebinding is required because the current expression still reads the previous validator
        // object.
        bind();
    }

    /**
     * Init listeners.
     */
    private void init()
    {
        // Listener for controlling the input
        textProperty().addListener(new ChangeListener<String>()
        {
            // Rejected edits are undone by setText(oldValue), which fires this listener again with
            // the previous text. The length check wins over the type check. Text already past the
            // maximum, as after lowering it, may shrink but not grow. Null or empty text skips the
            // type check, so the field can always be cleared.
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue)
            {
                // Check length
                if (mMaxLength.get() != -1 && textProperty().get() != null
                        && textProperty().get().length() > mMaxLength.get()
                        && (oldValue == null || textProperty().get().length() > oldValue.length()))
                    setText(oldValue);
                else if (mFieldType.get() != FieldType.DEFAULT && newValue != null && !newValue.isEmpty())
                {
                    // For INT and UINT every character is tested. DECIMAL parses the whole text
                    // instead.
                    boolean valid = true;
                    // UINT reverts "12a" and keeps "0012". INT skips one leading '-', so a lone
                    // "-" is kept because an empty remainder passes allMatch, while "1-2" is
                    // reverted. Character.isDigit also accepts non-ASCII Unicode digits.
                    if (mFieldType.get() == FieldType.UINT)
                    {
                        valid &= newValue.chars().allMatch(Character::isDigit);
                    }
                    else if (mFieldType.get() == FieldType.INT)
                    {
                        //example: -0012
                        valid &= newValue.substring(newValue.charAt(0) == '-' ? 1 : 0).chars().allMatch(Character::isDigit);
                    }
                    else if (mFieldType.get() == FieldType.DECIMAL)
                    {
                        // Example: "1." and "1.5" parse and are kept, while "1.5x" is reverted. A
                        // lone "-", "." or "-." is kept as the start of a number.
                        try
                        {
                            // parseDouble also accepts forms such as 1e5, Infinity or NaN and
                            // trims surrounding whitespace, so such text is kept too.
                            Double.parseDouble(newValue);
                        }
                        catch (NumberFormatException e)
                        {
                            valid = newValue.matches("-?\\.?");
                        }
                    }
                    if (!valid)
                        setText(oldValue);
                }
            }
        });

        // Invalid effect
        mValid.addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue)
            {
                // Unboxes both values; the XOR is true only when validity really flips.
                if(oldValue ^ newValue)
                    setEffect(newValue ? null : mInvalidEffect);
            }
        });
    }

    /**
     * Called from the constructor and from setAdditionalValidator. mValid becomes: disabled, or
     * mask, minimum length and outside validator all true. A disabled field therefore counts as
     * valid whatever its text.
     */
    private void bind()
    {
        //Unbind
        if (this.mValid.isBound())
            mValid.unbind();
        // Bind Valid property
        this.mValid.bind(disabledProperty().or(mMaskCheckBinding.and(mMinLengthBinding).and(mAdditionalValidator)));
    }

    /**
     * True when the whole text matches the mask, because String.matches anchors both ends; null
     * text falls back to nullable. Empty text is not null: mask [0-9]+ rejects "".
     */
    private class MaskCheckBinding extends BooleanBinding
    {
        private MaskCheckBinding()
        {
            super.bind(textProperty(), mMask, mNullable);
        }

        @Override
        protected boolean computeValue()
        {
            if(textProperty().get() != null)
                return textProperty().get().matches(mMask.get());
            return nullableProperty().get();
        }
    }

    /**
     * True when the text has at least mMinLength characters, or, for null text, when nullable.
     * With minimum 3, "ab" fails; with -1 or 0, "" passes.
     */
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


    /**
     * DEFAULT turns off the type filter. UINT allows digits only, INT also allows a leading '-',
     * and DECIMAL allows what Double.parseDouble accepts and a lone "-", "." or "-.".
     */
    public enum FieldType { DEFAULT, INT, UINT, DECIMAL }

}
