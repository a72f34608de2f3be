/*
 * A table cell that edits its value in a validated text field, created on the first edit and
 * reused after that. startEdit fills the field from the item through the optional converter and
 * shows it as the graphic. Enter, Tab and loss of focus commit the typed text only when the field
 * is valid, and cancel the edit otherwise. Escape cancels. Tab also starts editing the next
 * editable leaf column in the same row, or the previous one with Shift, wrapping around at either
 * end. cancelEdit and updateItem switch the cell back to plain text showing the item.
 */
package sk.lanbelor.controls;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

/**
 * TableCell with ValidatedTextField definition.
 */
public class ValidatedTextFieldTableCell<S, T> extends TableCell<S, T>
{
    /**
     * Null until the first startEdit; it keeps the mask, length and nullable settings the cell was
     * built with.
     */
    private ValidatedTextField mTextField;
    private StringConverter<T> mConverter;
    private ValidatedTextField.FieldType mFieldType;
    private String mMask;
    private int mMinLength;
    private int mMaxLength;
    private boolean mNullable;

    public ValidatedTextFieldTableCell()
    {
        // With no converter, the item is shown through toString, and the cell can commit only when
        // T is String.
        this(null, ValidatedTextField.FieldType.DEFAULT, ".*", -1, -1, true);
    }

    public ValidatedTextFieldTableCell(StringConverter<T> converter)
    {
        this(converter, ValidatedTextField.FieldType.DEFAULT, ".*", -1, -1, true);
    }

    public ValidatedTextFieldTableCell(StringConverter<T> converter, ValidatedTextField.FieldType type)
    {
        this(converter, type, ".*", -1, -1, true);
    }

    public ValidatedTextFieldTableCell(StringConverter<T> converter, ValidatedTextField.FieldType type, String mask, int minLength, int maxLength, boolean nullable)
    {
        mConverter = converter;
        mFieldType = type;
        mMask = mask;
        mMinLength = minLength;
        mMaxLength = maxLength;
        mNullable = nullable;
    }
    
    public ReadOnlyBooleanProperty validProperty()
    {
        return mTextField.validProperty();
    }

    public boolean isInputValid()
    {
        // Before any edit there is no field, so the input counts as valid.
        if (mTextField != null && !mTextField.isValid())
            return false;
        return true;
    }

    private String getItemAsString()
    {
        // An empty item gives null, which the field then treats according to its nullable setting.
        return getItem() == null ? null : (mConverter != null ?
                mConverter.toString(getItem()) : getItem().toString());
    }

    @Override
    public void startEdit()
    {
        super.startEdit();
        // The base class refuses to edit an empty or non-editable cell.
        if (!isEditing())
            return;
        if(mTextField == null)
        {
            createTextField();
        }
        mTextField.setText(getItemAsString());
        setGraphic(mTextField);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        // Focus and selection are deferred to a later run on the FX thread, after the field has
        // been set as the cell's graphic, so all the old text is selected and replaced by typing.
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                mTextField.requestFocus();
                mTextField.selectAll();
            }
        });
    }

    @Override
    public void cancelEdit()
    {
        super.cancelEdit();

        // Clearing the field leaves no old text in it for the next edit, which refills it from the
        // item anyway.
        mTextField.setText(null);
        setText(getItemAsString());
        setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    @Override
    public void updateItem(T item, boolean empty)
    {
        super.updateItem(item, empty);

        if(empty)
        {
            setText(null);
            setGraphic(null);
        }
        else
        {
            if(isEditing())
            {
                setGraphic(mTextField);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }
            else
            {
                setText(getItemAsString());
                setContentDisplay(ContentDisplay.TEXT_ONLY);
            }
        }
    }

    private void createTextField()
    {
        mTextField = new ValidatedTextField(mFieldType, mMask, mMinLength, mMaxLength, mNullable);

        // Sized once, from the cell width at the time of the first edit.
        mTextField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        mTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue)
            {
                // Losing focus, for example by clicking another cell, commits the text the same
                // way Enter does.
                if(!newValue)
                {
                    commitEditIfValid();
                }
            }
        });
        mTextField.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent event)
            {
                if (event.getCode() == KeyCode.ENTER)
                {
                    commitEditIfValid();
                    // Consumed, or the table would start editing its focused cell again.
                    event.consume();
                }
                else if (event.getCode() == KeyCode.ESCAPE)
                {
                    cancelEdit();
                }
                else if (event.getCode() == KeyCode.TAB)
                {
                    // The commit or cancel happens before the move, so the current cell has left
                    // editing by the time the next column starts.
                    commitEditIfValid();
                    // Move editing to the next (or, with SHIFT, previous) editable column
                    TableColumn<S, ?> nextColumn = getNextColumn(!event.isShiftDown());
                    if (nextColumn != null)
                        getTableView().edit(getTableRow().getIndex(), nextColumn);
                }
            }
        });
    }

    private void commitEditIfValid()
    {
        if (isInputValid())
        {
            // Without a converter, the raw text is cast to T unchecked.
            commitEdit(this.mConverter != null ?
                    this.mConverter.fromString(mTextField.getText()) : (T) this.mTextField.getText());
        }
        else
        {
            cancelEdit();
        }
    }

    private TableColumn<S,?> getNextColumn(boolean forward)
    {
        List<TableColumn<S,?>> columns = new ArrayList<>();
        for (TableColumn<S, ?> column : getTableView().getColumns())
        {
            columns.addAll(getLeaves(column));
        }
        // With fewer than two editable leaves there is no other column to move to, so Tab only
        // commits.
        if (columns.size() < 2)
        {
            return null;
        }
        // For example, with editable leaves [A, B, C] and the current column C, forward gives
        // index 3, which wraps to 0 (A). Backward from A gives -1, which wraps to 2 (C). If the
        // current column is not in the list, its index is -1, so forward goes to the first leaf
        // and backward to the last.
        int currentIndex = columns.indexOf(getTableColumn());
        int nextIndex = currentIndex;
        if (forward)
        {
            nextIndex++;
            if (nextIndex > columns.size() - 1)
            {
                nextIndex = 0;
            }
        }
        else
        {
            nextIndex--;
            if (nextIndex < 0)
            {
                nextIndex = columns.size() - 1;
            }
        }
        return columns.get(nextIndex);
    }

    private List<TableColumn<S,?>> getLeaves(TableColumn<S,?> column)
    {
        List<TableColumn<S,?>> columns = new ArrayList<>();

        // Only leaf columns can hold cells, so a parent column is never returned itself, even when
        // it is editable; its editable leaves are collected in child order.
        if (column.getColumns().isEmpty())
        {
            //we only want the leaves that are editable
            if (column.isEditable())
            {
                columns.add(column);
            }
            return columns;
        }
        for (TableColumn<S,?> col : column.getColumns())
        {
            columns.addAll(getLeaves(col));
        }
        return columns;
    }
}
