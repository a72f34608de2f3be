/*
 * Builds one JavaFX window that puts an instance of each library control into a two-column grid of
 * labels and controls, with an editable table of string arrays spanning both columns below them.
 * start first creates the controls that need items or text, then adds them row by row and shows
 * the stage. table and column build that table, whose cells edit the elements of each row array.
 */
package example;

import javafx.application.Application;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.converter.DefaultStringConverter;
import sk.lanbelor.controls.DateTimePicker;
import sk.lanbelor.controls.DurationInput;
import sk.lanbelor.controls.LabeledProgressIndicator;
import sk.lanbelor.controls.MultiSelectBox;
import sk.lanbelor.controls.ValidatedComboBox;
import sk.lanbelor.controls.ValidatedDatePicker;
import sk.lanbelor.controls.ValidatedPasswordField;
import sk.lanbelor.controls.ValidatedTextField;
import sk.lanbelor.controls.ValidatedTextField.FieldType;
import sk.lanbelor.controls.ValidatedTextFieldTableCell;

/**
 * One window holding each control of the library, as a caller would set them up.
 * Started with: mvn -q test-compile exec:java
 */
public class Example extends Application
{
    public static void main(String[] args)
    {
        // launch starts the JavaFX toolkit and calls start on the application thread, returning
        // only when the application exits.
        launch(args);
    }

    @Override
    public void start(Stage stage)
    {
        // The first argument caps the length of typed text, as the combo box test shows with a cap
        // of 3.
        ValidatedComboBox<String> combo = new ValidatedComboBox<>(10, false);
        combo.getItems().addAll("Small", "Medium", "Large");
        MultiSelectBox<String> colours = new MultiSelectBox<>(false);
        colours.setItems(FXCollections.observableArrayList("Red", "Green", "Blue"));
        LabeledProgressIndicator progress = new LabeledProgressIndicator();
        progress.setText("Loading...");

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.setPadding(new Insets(10));
        // The field refuses any change longer than 10 characters, and text shorter than 3 or off
        // the mask stays in the field but counts as invalid.
        grid.addRow(0, new Label("Name (a-z, 3 to 10)"), new ValidatedTextField(FieldType.DEFAULT, "[a-z]*", 3, 10, false));
        // The match-all mask leaves DECIMAL to decide which keys fit; the numeric field test shows
        // "1." then "5" giving "1.5", while a letter is refused.
        grid.addRow(1, new Label("Amount (decimal)"), new ValidatedTextField(FieldType.DECIMAL, ".*", -1, -1, true));
        grid.addRow(2, new Label("PIN (4 to 8 digits)"), new ValidatedPasswordField("[0-9]*", 4, 8, false));
        grid.addRow(3, new Label("Size"), combo);
        // With these arguments the picker counts as invalid until a date is chosen, as the date
        // picker test expects.
        grid.addRow(4, new Label("Date"), new ValidatedDatePicker(null, false));
        grid.addRow(5, new Label("Meeting"), new DateTimePicker(false));
        grid.addRow(6, new Label("Duration"), new DurationInput(false));
        grid.addRow(7, new Label("Colours"), colours);
        grid.addRow(8, new Label("Progress"), progress);
        // The table starts at column 0 of row 9 and spans both grid columns and one row.
        grid.add(table(), 0, 9, 2, 1);

        stage.setTitle("sk.lanbelor.controls");
        stage.setScene(new Scene(grid));
        stage.show();
    }

    private static TableView<String[]> table()
    {
        TableView<String[]> table = new TableView<>();
        table.setEditable(true);
        // Each column edits one index of the row array: index 0 holds the name and index 1 the
        // age.
        table.getColumns().add(column("Name", 0, FieldType.DEFAULT, "[A-Za-z ]+"));
        table.getColumns().add(column("Age", 1, FieldType.UINT, "[0-9]+"));
        table.getItems().add(new String[] { "Ann", "34" });
        table.getItems().add(new String[] { "Bob", "27" });
        table.setPrefHeight(120);
        return table;
    }

    private static TableColumn<String[], String> column(String name, int index, FieldType type, String mask)
    {
        TableColumn<String[], String> column = new TableColumn<>(name);
        // The property is a fresh copy of the array element, so writing to it does not change the
        // row.
        column.setCellValueFactory(data -> new SimpleStringProperty(data.getValue()[index]));
        // Each cell gets its own validated field, with a length of 1 to 20; DefaultStringConverter
        // passes the text through unchanged.
        column.setCellFactory(c -> new ValidatedTextFieldTableCell<>(new DefaultStringConverter(), type, mask, 1, 20, false));
        // Committed edits reach the row array only through this handler, because the cell value
        // property is a copy.
        column.setOnEditCommit(e -> e.getRowValue()[index] = e.getNewValue());
        return column;
    }
}
