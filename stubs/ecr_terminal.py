#!/usr/bin/env python3
"""Stand-in for the POS payment terminal that the library talks to; not a real terminal.

Listens on 127.0.0.1 (port 9100 unless given) and answers one framed request per connection: a
4-byte big-endian length, then UTF-8 JSON. Sales are kept in memory, so voids, refunds, inquiries
and receipts can find them by receipt number and date. Usage: python3 stubs/ecr_terminal.py [PORT]
"""
import itertools
import json
import socket
import struct
import sys

TERMINAL_ID = "STANDIN1"
sales = {}  # receipt number -> recorded sale
receipt_numbers = itertools.count(1)


def read_exactly(conn, count):
    data = b""
    while len(data) < count:
        chunk = conn.recv(count - len(data))
        if not chunk:
            return None
        data += chunk
    return data


def declined(reason, code="12"):
    return {"approved": False, "responseCode": code, "responseMessage": reason}


def find(request, by_date):
    sale = sales.get(request.get("stan", ""))
    if request.get("originalTerminalId", TERMINAL_ID) != TERMINAL_ID or sale is None:
        return None
    if by_date and request.get("originalTransactionDate") != sale["transactionDate"]:
        return None
    return sale


def sale(request):
    amount = request.get("amount", "")
    if not amount.strip("0"):
        return declined("Invalid amount", "13")
    number = f"{next(receipt_numbers):06d}"
    record = {
        "approved": True,
        "responseCode": "00",
        "receiptNumber": number,
        "transactionDate": request.get("transactionDateTime", "")[:8],
        "rrn": "000000" + number,
        "authCode": "A" + number[1:],
        "maskedPan": "411111******1111",
        "amount": amount,
        "requestedAmount": amount,
        "refunded": 0,
        "voided": False,
        "time": request.get("transactionDateTime", ""),
    }
    sales[number] = record
    return {k: v for k, v in record.items() if k not in ("refunded", "voided", "time")}


def void(request):
    original = find(request, by_date=False)
    if original is None:
        return declined("Original transaction not found", "25")
    if original["voided"] or original["refunded"]:
        return declined("Transaction can no longer be voided")
    original["voided"] = True
    return {"approved": True, "responseCode": "00", "receiptNumber": original["receiptNumber"], "amount": original["amount"]}


def refund(request):
    original = find(request, by_date=True)
    if original is None:
        return declined("Original transaction not found", "25")
    amount = int(request.get("amount", "0"))
    if original["voided"]:
        return declined("Transaction was voided")
    if amount > int(original["amount"]) - original["refunded"]:
        return declined("Refund exceeds what is left to refund")
    original["refunded"] += amount
    number = original["receiptNumber"]
    return {"approved": True, "responseCode": "00", "receiptNumber": number, "amount": request["amount"], "requestedAmount": request["amount"]}


def inquiry(request):
    original = find(request, by_date=True)
    if original is None:
        return declined("Original transaction not found", "25")
    left = not original["voided"] and int(original["amount"]) > original["refunded"]
    status = "VOIDED" if original["voided"] else "REFUNDED" if original["refunded"] else "APPROVED"
    data = {
        "transactionId": original["rrn"],
        "stan": original["receiptNumber"],
        "transactionType": "SALE",
        "transactionTypeDisplayName": "Sale",
        "status": status,
        "currency": request.get("currencyCode", ""),
        "transactionTime": original["time"],
        "cardNumber": original["maskedPan"],
        "cardHolderName": "CARD HOLDER",
        "rrn": original["rrn"],
        "authCode": original["authCode"],
        "batchId": "000001",
        "terminalId": TERMINAL_ID,
        "isRefunded": original["refunded"] > 0,
        "canVoid": not original["voided"] and not original["refunded"],
        "canRefund": left,
    }
    return {"approved": True, "responseCode": "00", "amount": original["amount"], "ecrResponse": {"data": data}}


def receipt(request):
    original = find(request, by_date=True)
    if original is None:
        return declined("Original transaction not found", "25")
    # Only names the receipt; nothing serves this address.
    url = f"http://localhost/receipts/{original['receiptNumber']}"
    return {"approved": True, "responseCode": "00", "ecrResponse": {"data": {"receiptUrl": url}}}


HANDLERS = {"SALE": sale, "VOID": void, "REFUND": refund, "INQUIRY": inquiry, "RECEIPT": receipt}


def serve(port):
    with socket.create_server(("127.0.0.1", port)) as server:
        print(f"stand-in terminal {TERMINAL_ID} listening on 127.0.0.1:{port}", flush=True)
        while True:
            conn, _ = server.accept()
            with conn:
                header = read_exactly(conn, 4)
                if header is None:  # a probe: connected and closed
                    continue
                body = read_exactly(conn, struct.unpack(">I", header)[0])
                if body is None:
                    continue
                request = json.loads(body)
                kind = request.get("messageType", "")
                answer = HANDLERS.get(kind, lambda _: declined(f"Unsupported message type {kind}"))(request)
                answer["requestId"] = request.get("requestId", "")
                payload = json.dumps(answer).encode("utf-8")
                conn.sendall(struct.pack(">I", len(payload)) + payload)
                print(f"{kind} {request.get('stan', request.get('amount', ''))} -> "
                      f"{answer.get('responseCode')} {answer.get('responseMessage', '')}".rstrip(), flush=True)


if __name__ == "__main__":
    serve(int(sys.argv[1]) if len(sys.argv) > 1 else 9100)
