/*
 * Extends a combo box, loaded from an FXML file, with a validity flag and a limit on the editor's
 * text length. The box is valid while disabled, while an item is selected, or while it is
 * nullable. Each flip of validity swaps the effect between none and mInvalidEffect. The
 * constructor creates mNullable before NullCheckBinding, because the binding observes it, and
 * calls init and then bind.
 */
package sk.lanbelor.controls;

import java.io.IOException;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;

public class ValidatedComboBox<T> extends ComboBox<T> {

	private final BooleanProperty mValid = new SimpleBooleanProperty(true);
	private final BooleanProperty mNullable;
	private final IntegerProperty mMaxLength;
	private final NullCheckBinding mNullCheckBinding;

	private Effect mInvalidEffect = new DropShadow(BlurType.GAUSSIAN, Color.RED, 6, 0, 0, 0);

	/**
	 * -1 means no length limit; an empty selection counts as valid.
	 */
	public ValidatedComboBox() {
		this(-1, true);
	}

	public ValidatedComboBox(int maxLength, boolean nullable) {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("ValidatedComboBox.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		mNullable = new SimpleBooleanProperty(nullable);
		mNullCheckBinding = new NullCheckBinding();
		mMaxLength = new SimpleIntegerProperty(maxLength);
		init();
		bind();
	}

	public ReadOnlyBooleanProperty validProperty() {
		return mValid;
	}

	public ReadOnlyBooleanProperty nullableProperty() {
		return mNullable;
	}

	public ReadOnlyIntegerProperty maxLengthProperty() {
		return mMaxLength;
	}

	public boolean isValid() {
		return mValid.get();
	}

	public boolean getNullable() {
		return mNullable.get();
	}

	public void setNullable(boolean nullable) {
		mNullable.set(nullable);
	}

	public int getMaxLength() {
		return mMaxLength.get();
	}

	public void setMaxLength(int maxLength) {
		mMaxLength.set(maxLength);
	}

	public Effect getInvalidEffect() {
		return mInvalidEffect;
	}

	/**
	 * The new effect is used only at the next flip of validity; an effect already shown is left in
	 * place.
	 */
	public void setInvalidEffect(Effect mInvalidEffect) {
		this.mInvalidEffect = mInvalidEffect;
	}

	private void init() {
		getEditor().textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
				// Typing past the limit restores the previous text, e.g. with a limit of 3 typing
				// "abcd" leaves "abc". Text already past a lowered limit may shrink but not grow.
				if (isEditable() && mMaxLength.get() != -1 && getEditor().textProperty().get() != null && getEditor().textProperty().get().length() > mMaxLength.get()
						&& (oldValue == null || getEditor().textProperty().get().length() > oldValue.length())) {
					// Restoring the old text runs this listener again with a shorter or null
					// value, which fails the test, so it does not loop.
					getEditor().setText(oldValue);
				}
			}
		});
	}

	private void bind() {
		mValid.addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
				// Acts only on a real flip of the value.
				if (oldValue ^ newValue) {
					setEffect(newValue ? null : mInvalidEffect);
				}
			}
		});
		// A disabled box always counts as valid. Bound after the effect listener so an invalid
		// start shows the effect.
		mValid.bind(disabledProperty().or(mNullCheckBinding));
	}

	/**
	 * False only when nothing is selected and the box is not nullable; it is recomputed on changes
	 * to the selection or to mNullable.
	 */
	private class NullCheckBinding extends BooleanBinding {
		private NullCheckBinding() {
			super.bind(getSelectionModel().selectedItemProperty(), mNullable);
		}

		@Override
		protected boolean computeValue() {
			if (getSelectionModel().getSelectedItem() == null && !mNullable.get())
				return false;
			return true;
		}
	}
}
