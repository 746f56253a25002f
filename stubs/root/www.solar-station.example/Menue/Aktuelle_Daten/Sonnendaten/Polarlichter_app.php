{
 "polarlichter": "15 %"
}
