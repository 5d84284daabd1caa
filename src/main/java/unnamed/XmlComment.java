/*
 * An XML comment node that holds one text value. writeTo prints the text between <!-- and --> and
 * ends the line, and equals, hashCode and toString all go by that text alone.
 */
package unnamed;

import java.io.IOException;
import java.io.PrintWriter;

public class XmlComment implements XmlWritable
{

    public XmlComment()
    {
    }

    public XmlComment(String text)
    {
        this.text = text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    @Override
    public void writeTo(PrintWriter writer) throws IOException
    {
        writer.print("<!--");
        // The text is printed as it is; a null text prints the word null.
        writer.print(text);
        writer.println("-->");
    }

    @Override
    public boolean equals(Object rhs)
    {
        if (rhs == this)
            return true;
        if ((rhs instanceof XmlComment))
        {
            XmlComment xmlcomment = (XmlComment) rhs;
            if (text == null && xmlcomment.text != null)
                return false;
            // Two null texts are equal, and a null text never equals a non-null one.
            return text == null || text.equals(xmlcomment.text);
        } else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return text == null ? 0 : text.hashCode();
    }

    @Override
    public String toString()
    {
        return text;
    }

    public String text;
}
