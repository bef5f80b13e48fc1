app,id:Order,desc:"Order",start:s1
start,id:s1,next:e~c1
cform,id:c1,fid:F1,next:e~x0
exit,id:x0

app,id:F1,start:Form
form,id:Form,desc:"Main",Title:"\"Order\"",sg:"360x640"
more,ctrl:txt,id:Qty,l:10,t:10,w:200,h:40
more,ctrl:lbl,id:Total,l:10,t:60,w:200,h:40
more,ctrl:btn,id:Go,l:10,t:110,w:200,h:40,txt:"\"Go\""
sub,id:Go_Press,next:e~i1
if,id:i1,cond:"IsNumber(Qty.Text)",true:e~a1,false:e~a2
assign,id:a1,t:Total.Text,s:"Format(Val(Qty.Text) * 2)",next:e~x1
assign,id:a2,t:Total.Text,s:"\"Not a number\"",next:e~x1
exsr,id:x1
