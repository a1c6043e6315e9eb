/*
 * Stand-in for FTDI's libftd2xx (the native driver, not available here), loaded by FTD2xxJ
 * through JNA. It lists one handheld adapter (serial "RAH00001"; RAHH_DEVICES=n lists n, serials
 * RAH00001 up) whose serial line, set to 9600 baud 8N1, speaks the bridge stand-in's text
 * protocol: the line is forwarded to its TCP port (RAHH_BRIDGE=host:port, default
 * 127.0.0.2:9761); adapter n goes to the host address plus n - 1.
 * Only the functions the module calls are here.
 */
#include <arpa/inet.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

enum { FT_OK = 0, FT_DEVICE_NOT_FOUND = 2, FT_DEVICE_NOT_OPENED = 3, FT_IO_ERROR = 4 };

typedef struct {
    int fd;
    unsigned baud;
    int bits, stop, parity;
    unsigned read_timeout;
} line_t;

static unsigned device_count(void) {
    const char *n = getenv("RAHH_DEVICES");
    return n ? (unsigned) atoi(n) : 1;
}

int FT_SetVIDPID(unsigned vid, unsigned pid) {
    return FT_OK;
}

int FT_CreateDeviceInfoList(unsigned *count) {
    *count = device_count();
    return FT_OK;
}

int FT_GetDeviceInfoDetail(unsigned index, unsigned *flags, unsigned *type, unsigned *id,
        unsigned *location, char *serial, char *description, void **handle) {
    if (index >= device_count()) {
        return FT_DEVICE_NOT_FOUND;
    }
    *flags = 0;
    *type = 5;
    *id = 0x0403A870;
    *location = index + 1;
    sprintf(serial, "RAH%05u", index + 1);
    strcpy(description, "RA Handheld");
    *handle = NULL;
    return FT_OK;
}

int FT_OpenEx(const char *serial, int flags, void **handle) {
    unsigned index;
    if (sscanf(serial, "RAH%5u", &index) != 1 || index < 1 || index > device_count()) {
        return FT_DEVICE_NOT_FOUND;
    }
    char host[64] = "127.0.0.2";
    int port = 9761;
    const char *bridge = getenv("RAHH_BRIDGE");
    if (bridge) {
        const char *colon = strchr(bridge, ':');
        size_t n = colon ? (size_t) (colon - bridge) : strlen(bridge);
        if (n >= sizeof host) {
            return FT_DEVICE_NOT_OPENED;
        }
        memcpy(host, bridge, n);
        host[n] = 0;
        if (colon) {
            port = atoi(colon + 1);
        }
    }
    struct sockaddr_in to = {0};
    to.sin_family = AF_INET;
    to.sin_port = htons(port);
    if (inet_pton(AF_INET, host, &to.sin_addr) != 1) {
        return FT_DEVICE_NOT_OPENED;
    }
    to.sin_addr.s_addr = htonl(ntohl(to.sin_addr.s_addr) + index - 1);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0 || connect(fd, (struct sockaddr *) &to, sizeof to) != 0) {
        if (fd >= 0) {
            close(fd);
        }
        return FT_DEVICE_NOT_OPENED;
    }
    line_t *line = calloc(1, sizeof *line);
    line->fd = fd;
    *handle = line;
    return FT_OK;
}

/* The line is kept (not freed) so that a read still running on another thread fails cleanly. */
int FT_Close(line_t *line) {
    int fd = line->fd;
    line->fd = -1;
    close(fd);
    return FT_OK;
}

int FT_SetBaudRate(line_t *line, unsigned baud) {
    line->baud = baud;
    return FT_OK;
}

int FT_SetDataCharacteristics(line_t *line, unsigned char bits, unsigned char stop, unsigned char parity) {
    line->bits = bits;
    line->stop = stop;
    line->parity = parity;
    return FT_OK;
}

int FT_SetTimeouts(line_t *line, unsigned read_timeout, unsigned write_timeout) {
    line->read_timeout = read_timeout;
    return FT_OK;
}

/* The handheld talks 9600 baud 8N1; on other settings nothing it sends is understood. */
static int line_matches(const line_t *line) {
    return line->baud == 9600 && line->bits == 8 && line->stop == 0 && line->parity == 0;
}

int FT_Write(line_t *line, const char *data, unsigned length, unsigned *written) {
    *written = 0;
    if (line->fd < 0) {
        return FT_IO_ERROR;
    }
    if (!line_matches(line)) {
        *written = length;
        return FT_OK;
    }
    while (*written < length) {
        ssize_t n = send(line->fd, data + *written, length - *written, MSG_NOSIGNAL);
        if (n <= 0) {
            return FT_IO_ERROR;
        }
        *written += (unsigned) n;
    }
    return FT_OK;
}

int FT_Read(line_t *line, char *data, unsigned length, unsigned *got) {
    *got = 0;
    if (line->fd < 0) {
        return FT_IO_ERROR;
    }
    while (*got < length) {
        struct pollfd p = {line->fd, POLLIN, 0};
        int ready = poll(&p, 1, line->read_timeout ? (int) line->read_timeout : -1);
        if (ready < 0) {
            return FT_IO_ERROR;
        }
        if (ready == 0) {
            break;
        }
        ssize_t n = recv(line->fd, data + *got, length - *got, 0);
        if (n <= 0) {
            return n == 0 ? FT_OK : FT_IO_ERROR;
        }
        if (line_matches(line)) {
            *got += (unsigned) n;
        }
    }
    return FT_OK;
}
