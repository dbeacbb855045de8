package network

class FetchRemoteException(
    message: String,
    val action: String,
    val exceptions: List<RequestException>
) : Exception(message)
