/*
 * Turns a configured sound choice into a sound request on the session and then moves the flow on.
 * parseParams reads a "snd" index from 0 to 5 and an optional "next" connector,
 * getValidationMessages checks that the next item reference resolves, and execute maps the index
 * to a sound name in session.soundFile before setting the next label as the app state status.
 * Index 0 means no sound: execute then skips both the mapping and the screen-text clearing and
 * only advances.
 */
package app.flow;

import flow.UserAction;
import app.definition.Feedback;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;
import util.StringUtils;

import java.util.ArrayList;

public final class AudioOutput extends AppElement
{
    /**
     * Sound choice from 0 to 5; parseParams only stores values in that range, and it stays 0 when
     * none is given, so getParamSummary reads Feedback.options at that position.
     */
    private int soundIndex;
    private Pair2 nextConnector;
    
    public AudioOutput(String id, String detail)
    {
        super(id, detail);
    }
    
    @Override
    public String getName(){
        return "AudioOutput";
    }

    @Override
    public String getParamSummary() {
        return String.format("Sound value [%s];", Feedback.options[soundIndex]);
    }

    private String getNext() {
        return this.nextConnector == null ? "" : this.nextConnector.label;
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> paramList) {
        boolean valid = true;
        boolean gotSound = false;
        try{
            for(int i = 0;i < paramList.size(); i++){
                String p = paramList.get(i);
                ArrayList<String> pp = UserAction.splitQuoted(p, ':');
                // Parameters that split into fewer than two parts are skipped, and keys other than
                // "snd" and "next" are ignored.
                if(pp.size() >= 2){
                    if(pp.get(0).equals("snd")){
                        String v = pp.get(1);
                        // An empty value is neither stored nor flagged invalid, but gotSound stays
                        // false, so the method still returns false unless another "snd" is valid.
                        if(v.length() > 0){
                            try{
                                int n = Integer.parseInt(v);
                                // For example "snd:3" stores 3, while "snd:7" or "snd:x" marks the
                                // set invalid; the loop still goes on over the remaining
                                // parameters.
                                if(n >= 0 && n <= 5){
                                    this.soundIndex = n;
                                    gotSound = true;
                                }else{
                                    valid = false;
                                }
                            }catch(Exception e){
                                session.logger.writeLine(StringUtils.formatWithString("Load() exception: {0}", e.toString()));
                                valid = false;
                            }
                        }
                    }else if(pp.get(0).equals("next")){
                        this.nextConnector = AppElement.parseConnector(pp.get(1), "NextConnector");
                    }
                }
            }
        }catch(Exception ex){
            session.logger.writeLine(StringUtils.formatWithString("Load() exception: {0}", ex.toString()));
            valid = false;
        }
        // Succeeds only if at least one valid sound was read and no value was rejected, so a good
        // "snd" followed by a bad one still fails; "next" is optional here.
        return gotSound && valid;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> paramList) {
        return true;
    }

    @Override
    public String getValidationMessages(UserAction def, String appId, String appTitle, int level) {
        StringBuilder sb = new StringBuilder();
        UserAction.validateItemRef(def, sb, appId, appTitle, this.getName(), this.getDetail(), this.getNext(), LanguageManager.getMainString("NextItem_Next"), level);
        return sb.toString();
    }

    @Override
    public boolean execute(ClientSession session, UserAction def) {
        // With index 0 the switch below is never entered, so its case 0 is not reached from here
        // and soundFile keeps its previous value.
        if(this.soundIndex != 0){
            try{
                session.soundFile = "";

                switch(this.soundIndex)
                {
                    case 0:
                        session.soundFile = "none";
                        break;
                    case 1:
                        session.soundFile = "negative.wav";
                        break;
                    case 2:
                        session.soundFile = "positive.wav";
                        break;
                    case 3:
                        session.soundFile = "attention.wav";
                        break;
                    case 4:
                        session.soundFile = "click.wav";
                        break;
                    case 5:
                        session.soundFile = "vibrate";
                        break;
                }

                session.clearScreenText();
            }catch(Exception ex){
                session.logger.writeLine(StringUtils.formatWithString("Execute() exception: {0}", ex.toString()));
            }
        }

        // Reached even after a caught exception, so the flow always advances to the next label and
        // execute always returns true.
        session.appState.status = this.getNext();
        return true;
    }

}
