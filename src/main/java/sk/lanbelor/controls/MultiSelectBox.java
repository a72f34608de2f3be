/*
 * Builds a drop-down multiple choice: a text field lists the checked values and a button toggles a
 * popup list of check boxes, with the layout loaded from an FXML file. Three lists are kept in
 * step: mItems holds the offered values, mListItems holds one Item wrapper per value for the list
 * view, and mSelectedItems holds the checked values. Ticking a box adds or removes its value in
 * mSelectedItems through the Item's listener. A change to mSelectedItems rewrites the text and
 * re-syncs the boxes, while a change to mItems discards the selection and rebuilds the wrappers. A
 * red drop shadow marks the control while validProperty is false.
 */
package sk.lanbelor.controls;

import java.io.IOException;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;

public class MultiSelectBox<T> extends HBox {

	/**
	 * Values implementing this are shown in the text field by toShortString instead of toString.
	 */
	public interface ShortName {
		public String toShortString();
	}

	@FXML
	private TextField mText;
	@FXML
	private Button mBtnExpand;

	private final ListProperty<T> mItems;
	private final ListProperty<T> mSelectedItems;
	private final ListProperty<Item> mListItems;
	private final ListView<Item> mListView;
	/**
	 * Upper bound on the popup list's height, 200 by default.
	 */
	private final DoubleProperty mExpandedHeight = new SimpleDoubleProperty(200);

	private final BooleanProperty mValid = new SimpleBooleanProperty(true);
	private final BooleanProperty mNullable;
	private final NullCheckBinding mNullCheckBinding;

	private final BooleanProperty mReversed;

	private Popup mPopup;

	private Effect mInvalidEffect = new DropShadow(BlurType.GAUSSIAN, Color.RED, 6, 0, 0, 0);

	/**
	 * Any change to the offered values drops the whole selection and rebuilds one unchecked Item
	 * per value. Clearing mSelectedItems first runs the selected-items listener, which empties the
	 * text field.
	 */
	private InvalidationListener mItemsInvalidatedListener = new InvalidationListener() {

		public void invalidated(Observable observable) {
			mSelectedItems.clear();
			mListItems.clear();
			mItems.forEach(value -> mListItems.add(new Item(value)));
		}
	};

	/**
	 * Rewrites the text as a comma-separated list, so checking "a" then "b" shows "a, b". The
	 * items listener is detached meanwhile, because appending an unknown selected value to mItems
	 * would otherwise clear the selection being processed.
	 */
	private InvalidationListener mSelectedItemsInvalidatedListener = new InvalidationListener() {

		public void invalidated(Observable observable) {
			mItems.removeListener(mItemsInvalidatedListener);
			mText.setText("");
			mSelectedItems.forEach(selected -> {
				if (!mItems.contains(selected)) {
					mItems.add(selected);
					mListItems.add(new Item(selected, true));
				} else {
					// The value is already in mSelectedItems, so its box is checked without the
					// listener, which would add it a second time.
					Item item = findListItemByValue(selected);
					if (item != null && !item.isSelected()) {
						item.setSelectedBlocked(true);
					}
				}
				String text = mText.getText();
				if (!text.isEmpty())
					text += ", ";
				text += selected instanceof ShortName ? ((ShortName) selected).toShortString() : selected.toString();
				mText.setText(text);
			});
			// Unchecks wrappers whose value was removed from mSelectedItems directly. Their
			// listener then calls remove for a value that is already gone.
			mListItems.forEach(item -> {
				if (item.isSelected() && !mSelectedItems.contains(item.value)) {
					item.setSelected(false);
				}
			});
			mItems.addListener(mItemsInvalidatedListener);
		}
	};

	public MultiSelectBox() {
		this(true);
	}

	/**
	 * The FXML load must run first because it injects mText, which the listeners and the click
	 * handler below use.
	 */
	public MultiSelectBox(boolean nullable) {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("MultiSelectBox.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		mItems = new SimpleListProperty<>(FXCollections.observableArrayList());
		mItems.addListener(mItemsInvalidatedListener);
		mSelectedItems = new SimpleListProperty<>(FXCollections.observableArrayList());
		mSelectedItems.addListener(mSelectedItemsInvalidatedListener);
		mListItems = new SimpleListProperty<>(FXCollections.observableArrayList());
		mListView = new ListView<>();
		// Each cell's check box is bound to the Item's selectedProperty, so clicking it runs that
		// Item's listener. A double click on the cell toggles the box as well.
		mListView.setCellFactory(view -> {
			CheckBoxListCell<Item> cell = new CheckBoxListCell<>();
			cell.setSelectedStateCallback(item -> item.selectedProperty);
			cell.setOnMouseClicked(event -> {
				if (event.getClickCount() == 2 && cell.getItem() != null) {
					cell.getItem().setSelected(!cell.getItem().isSelected());
				}
			});
			return cell;
		});
		// The popup list is never wider than the control and never taller than the expanded
		// height.
		mListView.maxWidthProperty().bind(widthProperty());
		mListView.maxHeightProperty().bind(mExpandedHeight);
		mListView.setFocusTraversable(false);

		mListView.itemsProperty().bind(mListItems);

		mText.setOnMouseClicked(event -> {
			if (mPopup != null && mPopup.isShowing()) {
				mPopup.hide();
			}
		});

		mNullable = new SimpleBooleanProperty(nullable);
		mNullCheckBinding = new NullCheckBinding();
		// Valid while disabled, or while NullCheckBinding is true; the red shadow is applied
		// whenever this is false.
		mValid.bind(disabledProperty().or(mNullCheckBinding));
		effectProperty().bind(Bindings.when(mValid).then(new SimpleObjectProperty<Effect>(null)).otherwise(mInvalidEffect));
		
		mReversed = new SimpleBooleanProperty(false);
		// Moves the last child to the front, flipping the order of the children
		mReversed.addListener((observable, oldValue, newValue) -> {
			Node node = getChildren().remove(getChildren().size() - 1);
			getChildren().add(0, node);
		});
	}

	/**
	 * Returns the first wrapper whose value equals the argument, or null when none does. Wrappers
	 * holding null are skipped, so a null argument always returns null.
	 */
	private Item findListItemByValue(T value) {
		for (Item item : mListItems) {
			if (item.value != null && item.value.equals(value)) {
				return item;
			}
		}
		return null;
	}

	public ListProperty<T> itemsProperty() {
		return mItems;
	}

	public ObservableList<T> getItems() {
		return mItems.get();
	}

	/**
	 * Copies the contents into the existing list instead of replacing it, so the items listener
	 * stays attached. The resulting change events clear the selection.
	 */
	public void setItems(ObservableList<T> list) {
		mItems.clear();
		mItems.addAll(list);
	}

	/**
	 * Also empties the selection, through the items listener.
	 */
	public void clear() {
		mItems.clear();
	}

	public ListProperty<T> selectedItemsProperty() {
		return mSelectedItems;
	}

	public ObservableList<T> getSelectedItems() {
		return mSelectedItems.get();
	}

	/**
	 * Returns false for values that are not offered.
	 */
	public boolean isSelected(T value) {
		Item item = findListItemByValue(value);
		return item == null ? false : item.isSelected();
	}

	/**
	 * Ignored for values that are not offered. Otherwise the change reaches mSelectedItems through
	 * the Item's listener.
	 */
	public void setSelected(T value, boolean selected) {
		Item item = findListItemByValue(value);
		if (item != null)
			item.setSelected(selected);
	}

	public DoubleProperty expandedHeightProperty() {
		return mExpandedHeight;
	}

	public double getExpandedHeight() {
		return mExpandedHeight.get();
	}

	public void setExpandedHeight(double expandedHeight) {
		mExpandedHeight.set(expandedHeight);
	}
	
	public ReadOnlyBooleanProperty validProperty() {
		return mValid;
	}
	
	public ReadOnlyBooleanProperty nullableProperty() {
		return mNullable;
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
	
	public ReadOnlyBooleanProperty reversedProperty() {
		return mReversed;
	}
	
	public boolean getReversed() {
		return mReversed.get();
	}
	
	public void setReversed(boolean reversed) {
		mReversed.set(reversed);
	}
	
	public void setTooltip(Tooltip tooltip) {
		mText.setTooltip(tooltip);
	}

	/**
	 * Creates the popup on the first click and reuses it after that; each click toggles it. It
	 * opens at the control's bottom-left corner on screen. While invalid, the 6 pixel shadow is
	 * inside the bounds, so the point moves 6 pixels in: bounds with minX 100 and maxY 50 give
	 * (106, 44).
	 */
	@FXML
	private void onBtnExpandClick(ActionEvent event) {
		if (mPopup == null) {
			mPopup = new Popup();
			mPopup.setAutoHide(true);
			mPopup.setHideOnEscape(true);
			mPopup.setAutoFix(true);
			mPopup.getContent().add(mListView);
		}

		if (mPopup.isShowing()) {
			mPopup.hide();
		} else {
			Bounds bounds = localToScreen(getBoundsInLocal());
			double x0 = bounds.getMinX() + (isValid() ? 0 : 6);
			double y0 = bounds.getMaxY() - (isValid() ? 0 : 6);
			mPopup.show(this, x0, y0);
		}
	}

	@Override
	public void finalize() throws Throwable {
		mItems.removeListener(mItemsInvalidatedListener);
		mSelectedItems.removeListener(mSelectedItemsInvalidatedListener);
		super.finalize();
	}
	
	/**
	 * Pairs one offered value with its check state and mirrors flips of that state into
	 * mSelectedItems.
	 */
	private class Item {

		T value;
		BooleanProperty selectedProperty = new SimpleBooleanProperty(false);
		ChangeListener<Boolean> changeListener = new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
				// Acts only on a real flip of the state.
				if (oldValue ^ newValue) {
					if (newValue) {
						mSelectedItems.add(Item.this.value);
					} else {
						mSelectedItems.remove(Item.this.value);
					}
				}
			}
		};

		boolean isSelected() {
			return selectedProperty.get();
		}

		void setSelected(boolean selected) {
			selectedProperty.set(selected);
		}

		/**
		 * Changes the state without updating mSelectedItems, then reattaches the listener.
		 */
		private void setSelectedBlocked(boolean selected) {
			selectedProperty.removeListener(changeListener);
			setSelected(selected);
			selectedProperty.addListener(changeListener);
		}

		Item(T value) {
			this(value, false);
		}

		/**
		 * The state is set before the listener is attached, so a wrapper created already checked
		 * does not add its value again.
		 */
		Item(T value, boolean selected) {
			this.value = value;
			setSelected(selected);
			selectedProperty.addListener(changeListener);
		}
		
		@Override
		public String toString() {
			// Text shown in the list cell.
			return value.toString();
		}
	}

	/**
	 * True when at least one value is selected or the control is nullable. It is recomputed when
	 * either of these changes.
	 */
	private class NullCheckBinding extends BooleanBinding {
		private NullCheckBinding() {
			super.bind(selectedItemsProperty(), mNullable);
		}

		@Override
		protected boolean computeValue() {
			if ((getSelectedItems() != null && getSelectedItems().size() > 0) || getNullable())
				return true;
			return false;
		}
	}
}
