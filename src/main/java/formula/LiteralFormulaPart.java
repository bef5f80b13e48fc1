package formula;

import java.util.Date;

import session.ClientSession;

import util.NumberUtils;
import util.ServiceRegistry;
import util.SessionHolder;
import util.StringUtils;

// A constant string, number or date operand of a formula
public class LiteralFormulaPart extends FormulaEvaluator {
   public String stringValue;
   public double numberValue;
   public Date dateValue;
   
   public LiteralFormulaPart() {
      precedence = 0;
   }
   
   /**
    * resultType picks the type: 1 is string, 2 is number and 3 is date. Anything else yields an
    * empty Value. Always returns 0.
    */
   @Override
   public int evaluate(ClientSession session, SessionHolder r) {
      switch (resultType) {
      case 2:
         r.session = new Value(numberValue);
         break;
      case 1:
         r.session = new Value(stringValue);
         break;
      case 3:
         r.session = new Value(dateValue);
         break;
      default:
         r.session = new Value();
         break;
      }
      return 0;
   }
   
   @Override
   public int evaluateCoerced(ClientSession session, SessionHolder r, boolean not) {
      return evaluate(session, r);
   }
   
   /**
    * Writes the literal back as formula text. The switch is on precedence, not resultType.
    */
   @Override
   public String toString() {
      String token = null;
      switch (precedence) {
      case 1 :
          char[] chars = stringValue.toCharArray();
          StringBuffer sb = new StringBuffer("\"");
          for (int i = 0; i < chars.length; i++) {
             char c = chars[i];
             // Special characters are written as a backslash and a 5 digit code
             if (StringUtils.isControlChar(c)) sb.append("\\" + NumberUtils.formatIntUs(c, "D5"));
             else if (c == '"') sb.append("\\\"");
             else if (c == '\\') sb.append("\\\\");
             else sb.append(c);
          }
          token = sb.append("\"").toString();
          break;
      case 2 :
         // Drop the trailing '.0' of a whole number
         token = String.valueOf(numberValue) ;
         if (token.endsWith(".0")) token = token.substring(0, token.length() - 2);
         break;
      case 3:
          // Dates are written as a StrToDate call over a yyyyMMdd string.
          token = "StrToDate(\"" + ServiceRegistry.dateFormatter.formatWithPattern(dateValue, "yyyyMMdd") + "\",\"#yyyyMMdd\")";
          break;
      default:
         token = super.toString();
      }
      return token;
   }

}
