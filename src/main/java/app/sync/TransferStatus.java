/*
 * Maps each low-level transfer outcome to the ResultCode reported upward. Several outcomes share a
 * code: ReadError and WriteError both give SocketError, and UserCancelled gives CannotConnect.
 */
package app.sync;

import app.license.ResultCode;

public enum TransferStatus
{
   BytesRead(ResultCode.OK),
   NoConnection(ResultCode.CannotConnect),
   ReadError(ResultCode.SocketError),
   WriteError(ResultCode.SocketError),
   DataError(ResultCode.ClientProcessError),
   TimeOut(ResultCode.CommTimeOut),
   OutOfMemory(ResultCode.OutOfMemory),
   UnknownRequest(ResultCode.UnrecognizedMessage),
   ResponseErrorRead(ResultCode.ErrorReply),
   NonBinaryReply(ResultCode.ClientProcessError),
   UserCancelled(ResultCode.CannotConnect);

   private final ResultCode status;

   private TransferStatus(final ResultCode status)
   {
      this.status = status;
   }

   public ResultCode getStatus()
   {
      return status;
   }
}
