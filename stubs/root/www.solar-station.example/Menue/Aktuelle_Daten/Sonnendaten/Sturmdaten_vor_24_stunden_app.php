{
 "rScale": "2",
 "sScale": "1",
 "gScale": "3"
}
