/*
 * Builds an ACTION_SEND intent from the subject, body, to (or toaddress as a fallback), attachment
 * and mimetype properties. It then opens the system chooser with that intent. An HTML body is
 * converted with Html.fromHtml, while a plain body has literal backslash-n sequences turned into
 * newlines. An attachment that resolves to an existing file is shared through a FileProvider
 * content URI. complete runs in the finally block, so the action finishes even if building or
 * launching the intent throws.
 */
package app.action;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.brinetia.mobileclient.appmain.AppMain;

import app.util2.AssetResolver;

import com.obsavio.android.container.WireContainer;

import java.io.File;
import java.util.Map;

/**
 * Action that composes an e-mail through the system chooser.
 *
 */
public class SendMailAction extends Action
{
    public SendMailAction(ActionManager mgr, Action parent, Map<String, String> attributes)
    {
        super(mgr, parent, attributes);
    }

    @Override
    public void execute(WireContainer container)
    {
        try
        {
            mergeAttributes();

            String subject = getProperties().getValue("subject", this.container);
            String body = getProperties().getValue("body", this.container);
            String toAddress = getProperties().getValue("to", this.container);

            if (toAddress == null)
            {
                toAddress = getProperties().getValue("toaddress", this.container);
            }

            String attachment = getProperties().getValue("attachment", this.container);
            String mimeType = getProperties().getValue("mimetype", this.container);

            // The "text/plain" default means the equals checks and setType below never receive
            // null.
            if (mimeType == null)
            {
                mimeType = "text/plain";
            }

            Intent send = new Intent(Intent.ACTION_SEND);

            // "html" is accepted as shorthand and rewritten to "text/html" only when there is a
            // body. With mimetype "html" and no body, setType receives "html" unchanged.
            if (body != null && (mimeType.equals("text/html") || mimeType.equals("html")))
            {
                send.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

                mimeType = "text/html";
            }
            else
            {
                // Support newlines in plaintext emails.
                if (body != null)
                {
                    // This replaces the two-character sequence backslash then n, as written in
                    // markup, with a real newline. A body typed as Hi\nBye therefore arrives on
                    // two lines.
                    send.putExtra(Intent.EXTRA_TEXT, body.replace("\\n", "\n"));
                }
            }

            send.setType(mimeType);

            if (toAddress != null)
            {
                // EXTRA_EMAIL expects an array of addresses; a single-element array holds the one
                // recipient.
                send.putExtra(Intent.EXTRA_EMAIL, new String[] { toAddress });
            }

            if (subject != null)
            {
                send.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (attachment != null)
            {
                String fullPath = new AssetResolver().resolvePath(attachment, container.getRootView());

                // An attachment that can't be resolved or doesn't exist is dropped without a
                // warning, and the chooser still opens without it.
                if (fullPath != null)
                {
                    File attachmentFile = new File(fullPath);
                    if (attachmentFile.exists())
                    {
                        // FileProvider turns the file into a content URI, which other apps can be
                        // granted access to read. A plain file path gives them no such access.
                        Uri fileURI = FileProvider.getUriForFile(AppMain.appContext, "com.brinetia.mobileclient.fileprovider", attachmentFile);

                        send.putExtra(Intent.EXTRA_STREAM, fileURI);
                    }
                }
            }

            container.getContext().startActivity(Intent.createChooser(send, "Send mail"));
        }
        finally
        {
            // complete regardless of success or failure
            complete(container);
        }
    }
}
