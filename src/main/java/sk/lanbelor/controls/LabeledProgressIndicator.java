/*
 * Shows a progress indicator next to a label, both loaded from FXML with this object as root and
 * controller. The text and font accessors delegate to the inner label, and the label node itself
 * is exposed for other settings.
 */
package sk.lanbelor.controls;

import java.io.IOException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

public class LabeledProgressIndicator extends HBox
{
    @FXML
    private ProgressIndicator mProgressIndicator;

    @FXML
    private Label mLabel;


    public LabeledProgressIndicator()
    {
        // The FXML is looked up next to the runtime class, and load fills mProgressIndicator and
        // mLabel by fx:id.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("LabeledProgressIndicator.fxml"));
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
    }


    /**
     * Binding to this property binds the inner label's text directly.
     */
    public StringProperty textProperty()
    {
        return mLabel.textProperty();
    }

    public String getText()
    {
        return mLabel.getText();
    }

    public void setText(String s)
    {
        mLabel.setText(s);
    }


    public ObjectProperty<Font> fontProperty()
    {
        return mLabel.fontProperty();
    }

    public Font getFont()
    {
        return mLabel.getFont();
    }

    public void setFont(Font f)
    {
        mLabel.setFont(f);
    }


    /**
     * Gives callers the inner label for settings beyond text and font.
     */
    public Label getLabelNode()
    {
        return mLabel;
    }
}
