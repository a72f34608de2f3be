/*
 * Extends a date picker, loaded from an FXML file, with a validity flag. The picker is valid while
 * disabled, or while both of these hold: a date is set or the picker is nullable, and the
 * additional validator is true. The validity listener from init swaps the effect between none and
 * mInvalidEffect on each flip. setAdditionalValidator rebuilds the binding around the new
 * validator.
 */
package sk.lanbelor.controls;

import java.io.IOException;
import java.time.LocalDate;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.DatePicker;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;

public class ValidatedDatePicker extends DatePicker {

	private final BooleanProperty mValid = new SimpleBooleanProperty(true);
	private final BooleanProperty mNullable;
	private final NullCheckBinding mNullCheckBinding;
	private BooleanProperty mAdditionalValidator;

	private Effect mInvalidEffect = new DropShadow(BlurType.GAUSSIAN, Color.RED, 6, 0, 0, 0);

	/**
	 * No initial date, and an empty value counts as valid.
	 */
	public ValidatedDatePicker() {
		this(null);
	}

	public ValidatedDatePicker(LocalDate date) {
		this(date, true);
	}

	/**
	 * mNullable must exist before NullCheckBinding, which observes it.
	 */
	public ValidatedDatePicker(LocalDate date, boolean nullable) {
		super(date);
		FXMLLoader loader = new FXMLLoader(getClass().getResource("ValidatedDatePicker.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		mNullable = new SimpleBooleanProperty(nullable);
		mNullCheckBinding = new NullCheckBinding();
		// The default validator is a constant true, so only the null check decides the result.
		mAdditionalValidator = new SimpleBooleanProperty(true);
		init();
		bind();
	}

	public ReadOnlyBooleanProperty validProperty() {
		return mValid;
	}

	public ReadOnlyBooleanProperty nullableProperty() {
		return mNullable;
	}

	/**
	 * Returns the current validity, true when valid.
	 */
	public boolean isIvalid() {
		return mValid.get();
	}

	public boolean getNullable() {
		return mNullable.get();
	}

	public void setNullable(boolean nullable) {
		mNullable.set(nullable);
	}

	public Effect getInvalidEffect() {
		return mInvalidEffect;
	}

	/**
	 * The new effect is used only at the next flip of validity.
	 */
	public void setInvalidEffect(Effect mInvalidEffect) {
		this.mInvalidEffect = mInvalidEffect;
	}
	
	/**
	 * Null resets the validator to a constant true. A given property is followed live through the
	 * binding, so later changes to it update validity.
	 */
	public void setAdditionalValidator(BooleanProperty mAdditionalValidator) {
		if(mAdditionalValidator == null)
			this.mAdditionalValidator = new SimpleBooleanProperty(true);
		else 
			this.mAdditionalValidator = mAdditionalValidator;
		bind();
	}
	
	/**
	 * Drops the previous binding and binds to the current validator. For example, enabled with no
	 * date and not nullable gives false.
	 */
	private void bind() {
		if(mValid.isBound())
			mValid.unbind();
		mValid.bind(disabledProperty().or(mNullCheckBinding.and(mAdditionalValidator)));	
	}

	/**
	 * Registered before the first bind, so an invalid starting state already applies the effect.
	 */
	private void init() {
		mValid.addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
				if (oldValue ^ newValue) {
					setEffect(newValue ? null : mInvalidEffect);
				}
			}
		});
	}

	/**
	 * False only when no date is set and the picker is not nullable.
	 */
	private class NullCheckBinding extends BooleanBinding {
		private NullCheckBinding() {
			super.bind(valueProperty(), mNullable);
		}

		@Override
		protected boolean computeValue() {
			if (ValidatedDatePicker.this.getValue() == null && !mNullable.get())
				return false;
			return true;
		}
	}
}
